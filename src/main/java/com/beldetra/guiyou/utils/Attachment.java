/*
 * Parses one attachment JSON object into public fields and derives the file type, and whether the
 * file is an image, from the extension of its name.
 */
package com.beldetra.guiyou.utils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 解析附件详情
 */
public class Attachment {

    public int position;
    public boolean is_image;
    public String name, filetype;
    //附件序号及大小信息
    public String info;
    //大小
    public String size;
    //链接
    public String url;
    //小缩略图
    public String thumbnail_small;
    //中缩略图
    public String thumbnail_middle;

    public Attachment(JSONObject obj)throws JSONException{
        name = obj.getString("name");
        url = obj.getString("url");
        size = obj.getString("size");
        thumbnail_small = obj.getString("thumbnail_small");
        thumbnail_middle = obj.getString("thumbnail_middle");

        // Takes the text after the last dot, so "pic.v2.JPG" gives "JPG" and is_image true; a name
        // with no dot yields the whole name as filetype.
        String[] namesp = name.split("\\.");
        filetype  = namesp[namesp.length -1];
        is_image = filetype.matches("(?i)^(jpg|jpeg|png|gif|bmp)$");
    }
}
