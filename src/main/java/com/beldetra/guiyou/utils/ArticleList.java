/*
 * Wraps the "article" array of a JSON response as a List of Article objects. The constructor
 * parses each element in order into an ArrayList, and every List method passes straight through to
 * that list. The parsed JSONArray and the last Article built stay in fields, and changes made
 * through the List methods do not touch the JSON.
 */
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

public class ArticleList implements List<Article> {

    private Context context;
    
	/**
	 * Scratch holder for the parse loop; after construction it refers to the last parsed article,
	 * or is null when the array was empty.
	 */
	private Article article;
    private JSONArray articles;
	/**
	 * 包装一个List<Article>类型的articleList
	 */
    private List<Article> articleList;

    /**
     * Throws JSONException if "article" is missing or not an array, or if any element is not an
     * object; an empty array yields an empty list.
     */
    public ArticleList(Context ctx, JSONObject results)throws JSONException{
        context = ctx;
        articleList = new ArrayList<Article>();
        
        articles = results.getJSONArray("article");
        for(int i=0;i<articles.length();i++){
            // Every Article receives the same context, and list order follows the JSON array.
            article = new Article(articles.getJSONObject(i), context);
            articleList.add(article);
        }
    }

	
	@Override
	public boolean add(Article item) {
		return articleList.add(item);
	}

	@Override
	public void add(int index, Article item) {
		articleList.add(index, item);
	}

	@Override
	public boolean addAll(Collection<? extends Article> collection) {
		return articleList.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends Article> collection) {
		return articleList.addAll(index, collection);
	}

	@Override
	public void clear() {
		articleList.clear();
	}

	@Override
	public boolean contains(Object object) {
		return articleList.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return articleList.containsAll(collection);
	}

	@Override
	public Article get(int index) {
		return articleList.get(index);
	}

	@Override
	public int indexOf(Object object) {
		return articleList.indexOf(object);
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
	public int lastIndexOf(Object object) {
		return articleList.lastIndexOf(object);
	}

	@Override
	public ListIterator<Article> listIterator() {
		return articleList.listIterator();
	}

	@Override
	public ListIterator<Article> listIterator(int index) {
		return articleList.listIterator(index);
	}

	@Override
	public Article remove(int index) {
		return articleList.remove(index);
	}

	@Override
	public boolean remove(Object object) {
		return articleList.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return articleList.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return articleList.retainAll(collection);
	}

	@Override
	public Article set(int index, Article item) {
		return articleList.set(index, item);
	}

	@Override
	public int size() {
		return articleList.size();
	}

	@Override
	public List<Article> subList(int fromIndex, int toIndex) {
		// Returns the backing list's view, so changes made through it also change this list.
		return articleList.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return articleList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return articleList.toArray(array);
	}

}
