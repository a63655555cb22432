/*
 * Parses an attachment JSON object into a List of Attachment together with quota fields. The
 * constructor walks the "file" array once. Along the way it numbers images and other files
 * separately in each Attachment's position, builds parallel URL and name lists for the images, and
 * formats each item's info label. The counts and image lists are set only in the constructor; the
 * List methods act on attList alone and leave them unchanged.
 */
package com.beldetra.guiyou.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 附件列表解析类,实现List接口
 */
public class AttachmentList implements List<Attachment> {

    private Attachment file;
    private JSONArray files;
    //图片数目
    public int image_count;
    //文件数目
    public int file_count;
    /**
     * Total number of entries in "file", images and non-images together.
     */
    public int att_count;
    //图片地址列表
    private ArrayList<String> imageUrls;
    //图片名称列表
    private ArrayList<String> imageNames;
	/**
	 * Backing store, filled through add during construction.
	 */
	private List<Attachment> attList;
    //剩余空间大小
    public String remain_space;
    //剩余上传次数
    public int remain_count;

    /**
     * Throws JSONException if "file", "remain_space" or "remain_count" is missing or has the wrong
     * type, or if any entry lacks a field that Attachment reads.
     */
    public AttachmentList(JSONObject attachment)throws JSONException{
		
		attList = new ArrayList<Attachment>();
		imageUrls = new ArrayList<String>();
		imageNames = new ArrayList<String>();
		
        files= attachment.getJSONArray("file");
        remain_space = attachment.getString("remain_space");
        remain_count = attachment.getInt("remain_count");
        image_count = 0;
        file_count = 0;
        att_count = files.length();

        for(int i=0; i<files.length(); i++){
            file = new Attachment(files.getJSONObject(i));
            // Position counts within each kind: for [a.jpg, b.txt, c.png] the positions are 0, 0
            // and 1, with image_count 2 and file_count 1. An image's position equals its index in
            // imageUrls and imageNames, so it can serve as the start page passed with those lists,
            // as in ArticleImagePagerView.setImages.
            if(file.is_image){
                imageUrls.add(file.url);
                imageNames.add(file.name);
                file.position = image_count;
                image_count++;
            }
            else{
                file.position = file_count;
                file_count++;
            }
            // Numbering uses the overall index, so the third attachment with size "12KB" gets "附件3
            // [12KB]" whatever its kind.
            file.info = String.format("附件%d [%s]", i+1, file.size);
            // Goes through this class's add, so the item lands in attList in JSON order.
            this.add(file);
        }
    }

	//返回图片数目
	public int getImageCount(){
		return image_count;
	}

	//返回文件数目
	public int getFileCount(){
		return file_count;
	}

	//返回附件数目
	public int getAttCount(){
		return att_count;
	}
	
	//返回剩余空间字符串
	public String getRemainSpace(){
		return remain_space;
	}

	//剩余上传次数
	public int getRemainCount(){
		return remain_count;
	}

	//返回图片地址列表
	public ArrayList<String> getImageUrls(){
		// Returns the internal list itself, so a caller that changes it changes this object's list
		// too.
		return imageUrls;
	}

	//返回图片名称列表
	public ArrayList<String> getImageNames(){
		return imageNames;
	}
	
	
	@Override
	public boolean add(Attachment item) {
		return attList.add(item);
	}

	@Override
	public void add(int index, Attachment item) {
		attList.add(index, item);
	}

	@Override
	public boolean addAll(Collection<? extends Attachment> collection) {
		return attList.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends Attachment> collection) {
		return attList.addAll(index, collection);
	}

	@Override
	public void clear() {
		attList.clear();
	}

	@Override
	public boolean contains(Object object) {
		return attList.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return attList.containsAll(collection);
	}

	@Override
	public Attachment get(int index) {
		return attList.get(index);
	}

	@Override
	public int indexOf(Object object) {
		return attList.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return attList.isEmpty();
	}

	@Override
	public Iterator<Attachment> iterator() {
		return attList.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return attList.lastIndexOf(object);
	}

	@Override
	public ListIterator<Attachment> listIterator() {
		return attList.listIterator();
	}

	@Override
	public ListIterator<Attachment> listIterator(int index) {
		return attList.listIterator(index);
	}

	@Override
	public Attachment remove(int index) {
		return attList.remove(index);
	}

	@Override
	public boolean remove(Object object) {
		return attList.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return attList.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return attList.retainAll(collection);
	}

	@Override
	public Attachment set(int index, Attachment item) {
		return attList.set(index, item);
	}

	@Override
	public int size() {
		return attList.size();
	}

	@Override
	public List<Attachment> subList(int fromIndex, int toIndex) {
		return attList.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return attList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return attList.toArray(array);
	}
	
	
}
