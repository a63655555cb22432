/*
 * Shows one user's profile. The intent either carries an "ID", which is fetched through
 * ByrClient.getUser, or a "USER" JSON string, which is parsed directly. Either way the JSON goes
 * to LoadUserProfileTask. The task builds label/value rows off the UI thread and stores the id,
 * name and avatar URL in fields. Its onPostExecute then fills the header, avatar and list and
 * hides the progress view. The options menu opens a mail screen addressed to the loaded user's id.
 */
package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ByrClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User detail activity.
 * @see {@link com.beldetra.guiyou.utils.ByrClient ByrClient}
 */
public class UserActivity extends ByrBaseActivity {
   private ImageView mUserImageView;
   private TextView mUserIdView;
   private TextView mUserNameView;
   
   /**
    * The id, name and avatar URL are written by LoadUserProfileTask.doInBackground and read in
    * onPostExecute; user_id first holds the "ID" extra, if one was given.
    */
   private String user_id;
   private String user_image_url;
   private String user_name;
   
   private ListView mUserProfileList;
   /**
    * The raw profile JSON. It is null until the intent is parsed or the request succeeds, and
    * sendMail does nothing while it is null.
    */
   private JSONObject user;
   
   private ImageLoader imageLoader;
   /**
    * Images are cached on disc and decoded as RGB_565, and the view is cleared before each load;
    * onPostExecute uses these options for the avatar.
    */
   DisplayImageOptions options;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_user);
      
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      
      mUserImageView = (ImageView) findViewById(R.id.user_image);
      mUserIdView = (TextView) findViewById(R.id.user_id);
      mUserNameView = (TextView) findViewById(R.id.user_name);
      mUserProfileList = (ListView) findViewById(R.id.userProfileList);
      
      // Both views are assigned before showProgress(true). The progress state is cleared only in
      // onPostExecute, so it stays visible until the task finishes.
      progressView = findViewById(R.id.progress);
      contentView = findViewById(R.id.content);
      showProgress(true);
      
      // universal image loader config
      imageLoader = ImageLoader.getInstance();
      // Disc cache for avatars. UnlimitedDiscCache puts no size limit on this directory.
      File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
      ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
            getApplicationContext())
            .discCache(new UnlimitedDiscCache(cacheDir))
            .build();
      // The shared ImageLoader singleton is configured again on each onCreate of this activity.
      imageLoader.init(config);
      options = new DisplayImageOptions.Builder()
         .cacheOnDisc(true)
         .bitmapConfig(Bitmap.Config.RGB_565)
         .resetViewBeforeLoading(true).build();
      
      Intent intent = getIntent();
      
      // Two entry paths: an "ID" extra triggers a network fetch, otherwise the profile must come
      // as a JSON string under "USER".
      user_id = intent.getStringExtra("ID");
      if (user_id == null) {
         try {
            user = new JSONObject(intent.getStringExtra("USER"));
            // A parse error toasts the exception text and closes the activity without loading
            // anything.
            new LoadUserProfileTask().execute(user);
         } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), e.toString(),
                  Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            finish();
         }
      } else {
         ByrClient byr = new ByrClient(this);
         // On success the reply replaces user and goes to the same task as the intent path. A
         // reply carrying "msg" is treated as an error inside the task, not here.
         byr.getUser(user_id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
               user = results;
               new LoadUserProfileTask().execute(user);
            }

            @Override
            public void onFailure(Throwable e, String response) {
               // The toast shows "请求失败" (request failed) followed by the server's response text,
               // then the activity closes.
               Toast.makeText(getApplicationContext(),
                  "请求失败" + response, Toast.LENGTH_SHORT).show();
               finish();
            }
         });
      }
   }
   
   /**
    * The recipient is read from the loaded JSON's "id", not from the user_id field. A JSON error
    * is only logged and no screen opens.
    */
   private void sendMail() {
      String username;
      if (user == null) {
         return;
      }
      try {
         username = user.getString("id");
         Intent intent = new Intent(getApplicationContext(), MailSendActivity.class);
         intent.putExtra("USER", username);
         startActivity(intent);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * The tapped avatar URL is passed to ImageActivity under the "URL" extra.
    */
   private void startImageActivity(String url) {
      Intent intent = new Intent(getApplicationContext(), ImageActivity.class);
      intent.putExtra("URL", url);
      startActivity(intent);
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.user, menu);
        return true;
    }
   
   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
      // Only user_mail has its own action. Every item, including that one, is still handed to the
      // superclass afterwards.
      switch (item.getItemId()) {
         case R.id.user_mail:
            sendMail();
         break;
      }
      return super.onMenuItemSelected(featureId, item);
   }
   
   /**
    * An async task to load user profile.
    */
   class LoadUserProfileTask extends AsyncTask<JSONObject, String, SimpleAdapter> {
      @Override
      protected SimpleAdapter doInBackground(JSONObject... params) {
         SimpleAdapter mAdapter = null;
         // This local shadows the activity's user field; only the id, name and avatar fields of
         // the activity are written here.
         JSONObject user = params[0];
         
         // status check
         if (user.has("msg")) {  // false on no error
            try {
               String msg = user.getString("msg");
               publishProgress(msg);
            } catch (JSONException e) {
               e.printStackTrace();
               publishProgress(e.toString());
            }
            finish();
            return null;
         }
         
         try {
            // These three keys are required. If any is missing the error is toasted and null is
            // returned, so the list gets no adapter.
            user_id = user.getString("id");
            user_name = user.getString("user_name");
            user_image_url = user.getString("face_url");
         } catch (JSONException e1) {
            e1.printStackTrace();
            publishProgress(e1.toString());
            return null;
         }
         
         // construct adapter
         String[] mFrom = new String[]{"name", "value"};
         // Each row is one map with a "name" label and a "value". mFrom and mTo bind those two
         // keys to the two TextViews of user_profile_item.
         int[] mTo = new int[]{R.id.user_profile_name, R.id.user_profile_value};
         List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
         try {
            Map<String, Object> mMap = new HashMap<String, Object>();
            // "m" shows 男生 (male), "f" shows 女生 (female), and any other value shows 保密 (not
            // disclosed).
            String gender = user.getString("gender");
            if (gender.equals("m")) {
               mMap.put("value", "男生");
            } else if (gender.equals("f")) {
               mMap.put("value", "女生");
            } else {
               mMap.put("value", "保密");
            }
            mMap.put("name", "性别");
            mList.add(mMap);
            
            String current = user.getString("astro");
            // Astro, home page, QQ and MSN rows are skipped when empty. The keys must still exist,
            // because getString throws on a missing key and then no adapter is built at all.
            if (!current.isEmpty()) {
               mMap = new HashMap<String, Object>();
               mMap.put("name", "星座");
               mMap.put("value", current);
               mList.add(mMap);
            }
            
            current = user.getString("level");
            mMap = new HashMap<String, Object>();
            mMap.put("name", "等级");
            mMap.put("value", current);
            mList.add(mMap);
            
            int life = user.getInt("life");
            mMap = new HashMap<String, Object>();
            mMap.put("name", "生命力");
            mMap.put("value", String.valueOf(life));
            mList.add(mMap);
            
            current = user.getString("home_page");
            if (!current.isEmpty()) {
               mMap = new HashMap<String, Object>();
               mMap.put("name", "主页");
               mMap.put("value", current);
               mList.add(mMap);
            }
            
            current = user.getString("qq");
            if (!current.isEmpty()) {
               mMap = new HashMap<String, Object>();
               mMap.put("name", "QQ");
               mMap.put("value", current);
               mList.add(mMap);
            }
            
            current = user.getString("msn");
            if (!current.isEmpty()) {
               mMap = new HashMap<String, Object>();
               mMap.put("name", "MSN");
               mMap.put("value", current);
               mList.add(mMap);
            }
            
            int post_count = user.getInt("post_count");
            mMap = new HashMap<String, Object>();
            mMap.put("name", "文章");
            mMap.put("value", String.valueOf(post_count));
            mList.add(mMap);
            
            boolean is_online = user.getBoolean("is_online");
            mMap = new HashMap<String, Object>();
            mMap.put("name", "状态");
            if (is_online) {
               mMap.put("value", "在线");
            } else {
               mMap.put("value", "离线");
            }
            mList.add(mMap);
            
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/LL/dd HH:mm:ss",
                  Locale.CHINESE);
            // The server time is in seconds and is scaled to milliseconds; e.g. 1000000000 becomes
            // 1000000000000 ms. The long holds that without overflow.
            long timestamp = user.getLong("last_login_time");
            String ui_last_login_time = dateFormat.format(new Date(timestamp * 1000));
            
            mMap = new HashMap<String, Object>();
            mMap.put("name", "上次登录时间");
            mMap.put("value", ui_last_login_time);
            mList.add(mMap);
            
            current = user.getString("last_login_ip");
            mMap = new HashMap<String, Object>();
            mMap.put("name", "上次登录IP地址");
            mMap.put("value", current);
            mList.add(mMap);
            
            // may not exist
            String ui_first_login_time = "";
            // These keys are tested with has(), so when one is absent its row is left out instead
            // of the whole profile failing.
            if (user.has("first_login_time")) {
               timestamp = user.getLong("first_login_time");
               ui_first_login_time = dateFormat.format(new Date(timestamp * 1000));
               mMap = new HashMap<String, Object>();
               mMap.put("name", "注册时间");
               mMap.put("value", ui_first_login_time);
               mList.add(mMap);
            }
            
            // may not exist
            if (user.has("login_count")) {
               int login_count = user.getInt("login_count");
               mMap = new HashMap<String, Object>();
               mMap.put("name", "登录次数");
               mMap.put("value", String.valueOf(login_count));
               mList.add(mMap);
            }
            
            // may not exist; value is in seconds
            if (user.has("stay_count")) {
               int stay_count= user.getInt("stay_count");
               // Example: 90061 seconds gives day 90061/86400 = 1, hour (90061%86400)/3600 =
               // 3661/3600 = 1, min (90061%3600)/60 = 61/60 = 1 and sec 90061%60 = 1. That is
               // shown as "1天1小时1分1秒".
               int day = stay_count / 86400;
               int hour = (stay_count % 86400) / 3600;
               int min = (stay_count % 3600) / 60;
               int sec = stay_count % 60;
               mMap = new HashMap<String, Object>();
               mMap.put("name", "在线时长");
               mMap.put("value", String.format("%d天%d小时%d分%d秒",
                     day, hour, min, sec));
               mList.add(mMap);
            }
            
            // This line is reached only if every required key was read. Otherwise the catch toasts
            // the error and mAdapter stays null.
            mAdapter = new SimpleAdapter(getApplicationContext(), mList,
                  R.layout.user_profile_item, mFrom, mTo);
         } catch (JSONException e) {
            publishProgress(e.toString());
            e.printStackTrace();
         }
         
         return mAdapter;
      }
      
      /**
       * Fills the views with the loaded profile.
       */
      @Override
      protected void onPostExecute(SimpleAdapter mAdapter) {
         // Runs on the UI thread after doInBackground and reads the fields it set. A null adapter
         // leaves the list empty, and the progress view is hidden in every case.
         mUserIdView.setText(user_id);
         mUserNameView.setText(user_name);
         imageLoader.displayImage(user_image_url, mUserImageView, options, null);
         mUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // A tap opens the same URL that was given to the image loader, full screen.
               startImageActivity(user_image_url);
            }
         });
         mUserProfileList.setAdapter(mAdapter);
         showProgress(false);
      }
      
      @Override
      protected void onProgressUpdate(String ...msg) {
         // Each publishProgress call carries one message, and only the first value is toasted.
         Toast.makeText(getApplicationContext(), msg[0],
               Toast.LENGTH_SHORT).show();
      }

   }
}
