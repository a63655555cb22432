package com.beldetra.guiyou.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A List of Article built from the "article" array of a JSON result; every List method goes
 * straight to the inner ArrayList.
 */
public class ArticleList implements List<Article> {

    private Context context;
    
	private Article article;
    private JSONArray articles;
	/**
	 * 包装一个List<Article>类型的articleList
	 */
    private List<Article> articleList;

    /**
     * Throws JSONException if "article" is missing or an element is not an object; an empty array
     * gives an empty list.
     */
    public ArticleList(Context ctx, JSONObject results)throws JSONException{
        context = ctx;
        articleList = new ArrayList<Article>();
        
        articles = results.getJSONArray("article");
        for(int i=0;i<articles.length();i++){
            // Each Article gets the context; the field only holds the last parsed item and is not
            // used after the loop.
            article = new Article(articles.getJSONObject(i), context);
            articleList.add(article);
        }
    }

	
	/**
	 * Edits after construction change only the inner list; the JSON array kept in articles is not
	 * updated.
	 */
	@Override
	public boolean add(Article p1) {
		return articleList.add(p1);
	}

	@Override
	public void add(int p1, Article p2) {
		articleList.add(p1, p2);
	}

	@Override
	public boolean addAll(Collection<? extends Article> p1) {
		return articleList.addAll(p1);
	}

	@Override
	public boolean addAll(int p1, Collection<? extends Article> p2) {
		return articleList.addAll(p1, p2);
	}

	@Override
	public void clear() {
		articleList.clear();
	}

	@Override
	public boolean contains(Object p1) {
		return articleList.contains(p1);
	}

	@Override
	public boolean containsAll(Collection<?> p1) {
		return articleList.containsAll(p1);
	}

	@Override
	public Article get(int p1) {
		return articleList.get(p1);
	}

	@Override
	public int indexOf(Object p1) {
		return articleList.indexOf(p1);
	}

	@Override
	public boolean isEmpty() {
		return articleList.isEmpty();
	}

	@Override
	public Iterator<Article> iterator() {
		return articleList.iterator();
	}

	@Override
	public int lastIndexOf(Object p1) {
		return articleList.lastIndexOf(p1);
	}

	@Override
	public ListIterator<Article> listIterator() {
		return articleList.listIterator();
	}

	@Override
	public ListIterator<Article> listIterator(int p1) {
		return articleList.listIterator(p1);
	}

	@Override
	public Article remove(int p1) {
		return articleList.remove(p1);
	}

	@Override
	public boolean remove(Object p1) {
		return articleList.remove(p1);
	}

	@Override
	public boolean removeAll(Collection<?> p1) {
		return articleList.removeAll(p1);
	}

	@Override
	public boolean retainAll(Collection<?> p1) {
		return articleList.retainAll(p1);
	}

	@Override
	public Article set(int p1, Article p2) {
		return articleList.set(p1, p2);
	}

	@Override
	public int size() {
		return articleList.size();
	}

	@Override
	public List<Article> subList(int p1, int p2) {
		return articleList.subList(p1, p2);
	}

	@Override
	public Object[] toArray() {
		return articleList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] p1) {
		return articleList.toArray(p1);
	}

}
