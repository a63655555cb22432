/*
 * Holds app-wide state that the activities share: settings copied from the default
 * SharedPreferences into public fields, a reading history, a list of visited boards ranked by
 * count, and a set of blocked user names. Each list is stored as one string under the key
 * "content" in its own private preferences file. onCreate queues background tasks that load all of
 * these. When the settings have loaded, a follow-up task schedules or cancels the repeating alarm
 * that broadcasts to CheckNotificationReceiver, and it may check borrowed library books. The save
 * and clear methods change the lists in memory and write the whole list back. onTerminate reads
 * the notification settings again to decide whether the alarm stays, then finishes every
 * registered activity and exits the process.
 */
package com.beldetra.guiyou;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.buptlib.BorrowingBooksActivity;
import com.beldetra.guiyou.utils.GuiyouClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 此文件主要用于初始化一些参数，同时提供一些方法以在Activity间通信

public class Guiyou extends Application {
    /**
     * 保存Activity
     */
    private List<Activity> activities = new ArrayList<Activity>();
    /**
     * 保存使用记录
     */
    private List<JSONObject> history = new ArrayList<JSONObject>();
    /**
     * 保存常用板块
     */
    private List<JSONObject> most_visited = new ArrayList<JSONObject>();
    /**
     * 屏蔽列表
     */
    private Set<String> blacklist = new HashSet<String>();

    /**
     * 是否检测推送
     */
    public boolean check_notification = false;
    /**
     * 程序退出后是否停止推送
     */
    public boolean stop_notification_after_exit = true;
    /**
     * 检测推送的频率
     */
    public int check_notification_frequency = 5;
    /**
     * 是否显示客户端名称
     */
    public boolean display_client_name;
    /**
     * 是否启用黑暗模式
     */
    public boolean dark_mode;
    /**
     * 判断图书需要在多少天内提醒
     */
    public int book_delay;
    /**
     * 图片显示类型
     */
    public int image_type;
    /**
     * 引用显示类型
     */
    public int quote_type;
    /**
     * 版面每页文章数
     */
    public int articles_per_page;
    /**
     * 首页每页主题数
     */
    public int threads_per_page;
    /**
     * 历史记录限制
     */
    public int history_limit = 50;
    /**
     * 历史记录每页显示
     */
    public int history_per_page = 10;
    /**
     * 常用版面限制
     */
    public int most_visited_limit = 10;
    /**
     * 北邮人论坛用户名
     */
    public String byr_username;
    /**
     * 北邮人论坛密码
     */
    public String byr_password;
    /**
     * 教务通知用户名
     */
    public String byjw_username;
    /**
     * 教务通知密码
     */
    public String byjw_password;
    /**
     * 图书馆用户名
     */
    public String buptlib_username;
    /**
     * 图书馆密码
     */
    public String buptlib_password;

    /**
     * Registers an activity so that onTerminate can finish it along with the others before the
     * process exits.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The settings load runs first. Its completion, not this method, starts the alarm setup,
        // so check_notification and book_delay are filled in before they are used.
        new InitParamsTask().execute();
        // Queued now, on the serial executor that the saving tasks share, so the stored lists are
        // read before any save writes them back.
        new InitHistoryTask().execute();
        new InitMostVisitedTask().execute();
        new InitBlacklistTask().execute();
    }

    /**
     * 保存历史记录
     */
    public void saveHistory(String thread_title, String thread_board, int thread_id) {
        // The record is built and written by a background task, so this call returns before the
        // entry appears in the list.
        new SaveHistoryTask(thread_title, thread_board, thread_id).execute();
    }

    /**
     * 清空历史记录
     */
    public void clearHistory() {
        // Memory is cleared first, so the write below stores an empty JSON array instead of
        // removing the key, and InitHistoryTask then loads nothing on the next start.
        history.clear();
        SharedPreferences sp = getSharedPreferences("byrhistory", MODE_PRIVATE);
        SharedPreferences.Editor historyEditor = sp.edit();
        historyEditor.putString("content", new JSONArray(Arrays.asList(history.toArray())).toString());
        historyEditor.apply();
    }

    /**
     * 返回一页历史记录
     */
    public JSONObject getHistory(int page) {
        // An empty history still produces a page: an empty array with current 1 and count 1.
        if (history.size() == 0) {
            return getHistoryResult(history, 1, 1);
        } else {
            // count is the number of pages, rounded up. With 23 records and 10 per page, (23 - 1)
            // / 10 + 1 = 3.
            int count = (history.size() - 1) / history_per_page + 1;
            // Pages are 1-based, and a page of 0 or below falls back to page 1.
            if (page > 0) {
                // A full page fits when the page's last index, per_page * page - 1, exists. With
                // 23 records, page 2 needs index 19 and gets subList(10, 20).
                if (history.size() - 1 >= history_per_page * page - 1) {
                    return getHistoryResult(history.subList((page - 1) * history_per_page, history_per_page * page), page, count);
                } else if (history.size() - 1 < history_per_page * page - 1 && history.size() - 1 >= (page - 1) * history_per_page) {
                    return getHistoryResult(history.subList((page - 1) * history_per_page, history.size()), page, count);
                } else {
                    // A page past the end steps back one page at a time until a page holds
                    // records, so page 5 of 23 records returns page 3.
                    return getHistory(page - 1);
                }
            } else {
                return getHistory(1);
            }
        }
    }

    /**
     * 返回一页历史记录的处理过程
     */
    private JSONObject getHistoryResult(List<JSONObject> list, int current, int count) {
        // Wraps one page as {history, current, count}. A JSONException is printed, and the partly
        // filled object is still returned.
        JSONObject result = new JSONObject();
        try {
            result.put("history", new JSONArray(Arrays.asList(list.toArray())));
            result.put("current", current);
            result.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 保存经常访问板块
     */
    public void saveMostVisited(String board_title, String board_name) {
        // Counting and reordering happen on a background task, so getMostVisited may not yet
        // include this visit.
        new SaveMostVisitedTask(board_title, board_name).execute();
    }

    /**
     * 返回经常访问版面
     */
    public JSONArray getMostVisited() {
        // Only the first most_visited_limit boards are returned. The save task keeps the list
        // sorted by count, so these are the most visited ones. The full list stays in memory and
        // in storage.
        if (most_visited.size() > most_visited_limit) {
            return new JSONArray(Arrays.asList(most_visited.subList(0, most_visited_limit).toArray()));
        } else {
            return new JSONArray(Arrays.asList(most_visited.toArray()));
        }
    }

    /**
     * 清空经常访问版面
     */
    public void clearMostVisited() {
        // Clearing first makes getMostVisited return an empty array, and that array is what gets
        // stored.
        most_visited.clear();
        SharedPreferences sp = getSharedPreferences("byrmostvisited", MODE_PRIVATE);
        SharedPreferences.Editor mostVisitedEditor = sp.edit();
        mostVisitedEditor.putString("content", getMostVisited().toString());
        mostVisitedEditor.apply();
    }

    /**
     * 从黑名单移除用户
     */
    public void removeBlacklist(String name) {
        // Only a name that is present leads to a write, so removing an unknown name stores
        // nothing.
        if (blacklist.contains(name)) {
            blacklist.remove(name);
            new SyncBlacklistTask().execute();
        }
    }

    /**
     * 添加用户至黑名单
     */
    public void saveBlacklist(String name) {
        // Letters and digits contain no commas, so the comma-joined string that SyncBlacklistTask
        // stores splits back into the same names.
        if (name.matches("^[0-9a-zA-Z]+$") != true) // 只接受字母或者数字组成的用户名
            return;
        // A write is queued only when the set actually gains the name.
        if (blacklist.contains(name) != true) {
            blacklist.add(name);
            new SyncBlacklistTask().execute();
        }
    }

    /**
     * 获取屏蔽用户列表
     */
    public Set<String> getBlacklist() {
        // Returns the live set itself. Changes made through it are not stored until the next add
        // or remove goes through this class.
        return blacklist;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // The settings are read again because SettingsActivity writes the notification preferences
        // without updating these fields.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        check_notification = settings.getBoolean("check_notification",false);
        stop_notification_after_exit = settings.getBoolean("stop_notification_after_exit", true);
        // The frequency is stored as a string of minutes. A value of 5 becomes 5 * 60 * 1000 =
        // 300000 ms as the alarm interval.
        check_notification_frequency = Integer.parseInt(settings.getString("check_notification_frequency", "5"));

        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Built with the same request code 0 and receiver intent as in InitAlarmTask and
        // SettingsActivity, so it matches the alarm set there and cancel removes that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent(this, CheckNotificationReceiver.class), 0);
        // The alarm keeps running after exit only when checks are on and
        // stop_notification_after_exit is off. Both other cases cancel it.
        if (check_notification) {
            if (stop_notification_after_exit) {
                alarm.cancel(sender);
            } else {
                alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), check_notification_frequency * 60 * 1000, sender);
            }
        } else {
            alarm.cancel(sender);
        }

        for (Activity activity : activities) {
            activity.finish();
        }
        System.exit(0);
    }

    /**
     * Runs only after InitParamsTask has filled the fields. setInexactRepeating starts near the
     * current time and then repeats about every check_notification_frequency minutes.
     */
    private class InitAlarmTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Context context = getApplicationContext();
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, CheckNotificationReceiver.class), 0);
            if (check_notification) {
                alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), check_notification_frequency * 60 * 1000, sender);
                // A book check runs now only if library credentials are stored. InitParamsTask
                // reads both with empty strings as defaults.
                if (!buptlib_username.isEmpty() && !buptlib_password.isEmpty()) {
                    CheckBookNotification();
                }
            } else {
                alarm.cancel(sender);
            }
            return null;
        }
    }

    /**
     * 检查图书是否到期
     */
    public void CheckBookNotification() {
        // Fetches the borrowed books through GuiyouClient. The response handler posts one
        // notification for the first book that is overdue, due today, or due within book_delay
        // days. A response without a "results" key is ignored, and any parse error is printed and
        // ends the check without a notification.
        final Context context = getApplicationContext();
        GuiyouClient client = new GuiyouClient(context);
        client.getBorrowingBooks(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                if (results.has("results")) {
                    try {
                        JSONArray books = results.getJSONArray("results");
                        Date now = new Date();
                        Calendar now_date = Calendar.getInstance();
                        now_date.setTime(now);
                        int days;
                        boolean expired = false;
                        String message = "";
                        for (int i = 0; i < books.length(); i++) {
                            // Due dates are parsed as year/month/day separated by slashes. A date
                            // that does not parse throws, and the catch below handles it.
                            Date date = new SimpleDateFormat("yyyy/LL/dd", Locale.CHINESE).parse(books.getJSONObject(i).getString("due_date"));
                            Calendar due_date = Calendar.getInstance();
                            due_date.setTime(date);
                            now_date.getTimeInMillis();
                            // Days are rounded up from now to the due date (midnight): due
                            // tomorrow gives 1, due today 0, due yesterday -1.
                            days = (int)Math.ceil((due_date.getTimeInMillis() - now_date.getTimeInMillis()) / (1000*3600*24.0));
                            // The loop stops at the first book that meets any of these conditions,
                            // so later books are not examined. With book_delay 3, a book due in
                            // 2.4 days gives ceil = 3 and the "due soon" message.
                            if (days < 0) {
                                message = "您借阅的图书已经过期";
                                expired = true;
                                break;
                            } else if (days == 0) {
                                message = "您借阅的图书已经到期";
                                expired = true;
                                break;
                            } else if (days <= book_delay) {
                                message = "您借阅的图书即将到期";
                                expired = true;
                                break;
                            }
                        }
                        if (expired) {
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentTitle(message);
                            Intent intent = new Intent(context, BorrowingBooksActivity.class);
                            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                            mBuilder.setLights(Color.GREEN, 1000, 600);
                            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            Notification mNotification = mBuilder.build();
                            // Auto-cancel removes the notification when it is tapped. The fixed id
                            // 14 makes a later reminder replace an earlier one instead of adding a
                            // second.
                            mNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                            mNotificationManager.notify(14, mNotification);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Copies each setting from the default SharedPreferences into the public fields. Numeric
     * settings are stored as strings and parsed here. The defaults given are the values in use
     * before the user changes anything.
     */
    private class InitParamsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            check_notification = settings.getBoolean("check_notification", false);
            stop_notification_after_exit = settings.getBoolean("stop_notification_after_exit", true);
            check_notification_frequency = Integer.parseInt(settings.getString("check_notification_frequency", "5"));
            display_client_name = settings.getBoolean("display_client_name", true);
            dark_mode = settings.getBoolean("dark_mode", false);
            book_delay = Integer.parseInt(settings.getString("book_delay", "3"));
            image_type = Integer.parseInt(settings.getString("image_type", "2"));
            quote_type = Integer.parseInt(settings.getString("quote_type", "0"));
            articles_per_page = Integer.parseInt(settings.getString("articles_per_page", "10"));
            threads_per_page = Integer.parseInt(settings.getString("threads_per_page", "20"));

            byr_username = settings.getString("byr_username", "");
            byr_password = settings.getString("byr_password", "");

            byjw_username = settings.getString("byjw_username", "");
            byjw_password = settings.getString("byjw_password", "");

            buptlib_username = settings.getString("buptlib_username", "");
            buptlib_password = settings.getString("buptlib_password", "");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Started from onPostExecute so the alarm is set only after the settings above are read.
            new InitAlarmTask().execute(); // 参数已设置，可以启动闹钟
        }
    }

    /**
     * 从SharedPreferences中加载用户屏蔽名单
     */
    private class InitBlacklistTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The list is stored as one comma-joined string, the same format SyncBlacklistTask
            // writes. A blank string means no names are blocked.
            SharedPreferences sp = getSharedPreferences("byrblacklist", MODE_PRIVATE);
            String content = sp.getString("content", ""); // 获取字符串
            if (!content.trim().isEmpty()) {
                // Added to the set, so a name blocked before this load is kept with the stored ones.
                blacklist.addAll(Arrays.asList(content.split(",")));
            }
            return null;
        }
    }

    /**
     * 从SharedPreferences中加载历史记录
     */
    private class InitHistoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences sp = getSharedPreferences("byrhistory", MODE_PRIVATE);
            String content = sp.getString("content", "");

            // The field is replaced rather than added to, and the stored records keep their saved
            // order, newest first.
            history = new ArrayList<JSONObject>();
            if (!content.trim().isEmpty()) {
                try {
                    // If the stored string is malformed, the error is printed and the list keeps
                    // only the records read before the error, possibly none.
                    JSONArray historyArray = new JSONArray(content);

                    for (int i = 0; i < historyArray.length(); i++) {
                        JSONObject thread = historyArray.getJSONObject(i);
                        history.add(thread);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Loads the stored board list back into most_visited. The list was already sorted by count
     * when it was saved.
     */
    private class InitMostVisitedTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences sp = getSharedPreferences("byrmostvisited", MODE_PRIVATE);
            String content = sp.getString("content", "");

            most_visited = new ArrayList<JSONObject>();
            if (!content.trim().isEmpty()) {
                try {
                    JSONArray mostVisitedArray = new JSONArray(content);

                    for (int i = 0; i < mostVisitedArray.length(); i++) {
                        JSONObject board = mostVisitedArray.getJSONObject(i);
                        most_visited.add(board);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Builds a {title, board, id} record and puts it at the front, so the history runs newest
     * first.
     */
    private class SaveHistoryTask extends AsyncTask<Void, Void, Void> {
        private String thread_title;
        private String thread_board;
        private int thread_id;

        public SaveHistoryTask(String title, String board, int id) {
            thread_title = title;
            thread_board = board;
            thread_id = id;

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject thread = new JSONObject();
                thread.put("title", thread_title);
                thread.put("board", thread_board);
                thread.put("id", thread_id);

                // Repeat visits to the same thread are not merged: each call adds a new record at
                // the front.
                history.add(0, thread);
                // Trims from the oldest end, so at most history_limit records (50 by default)
                // remain in memory and in storage.
                while (history.size() > history_limit) {
                    history.remove(history.size() - 1);
                }
                SharedPreferences sp = getSharedPreferences("byrhistory", MODE_PRIVATE);
                SharedPreferences.Editor historyEditor = sp.edit();
                historyEditor.putString("content", new JSONArray(Arrays.asList(history.toArray())).toString());
                historyEditor.apply(); //写入

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Counts visits per board name, keeps most_visited sorted by count with the highest first, and
     * then writes the whole list back.
     */
    private class SaveMostVisitedTask extends AsyncTask<Void, Void, Void> {
        private String board_title;
        private String board_name;

        public SaveMostVisitedTask(String title, String name) {
            board_title = title;
            board_name = name;

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Boards are matched by name only. A match has its count raised by one in place,
                // and a new name goes to the front with count 1.
                int found = -1;
                for (int i = 0; i < most_visited.size(); i++) {
                    JSONObject board_i = most_visited.get(i);
                    String name_i = board_i.getString("name");
                    if (name_i.equals(board_name)) {
                        board_i.put("count", board_i.getInt("count") + 1);
                        found = i;
                        break;
                    }
                }
                if (found == -1) {
                    JSONObject board = new JSONObject();
                    board.put("title", board_title);
                    board.put("name", board_name);
                    board.put("count", 1);

                    most_visited.add(0, board);
                }

                // Each outer pass puts the largest count among positions i onward at position i.
                // When a later board has a higher count, it is removed and reinserted at i, and
                // the boards between shift right. Counts [1, 3, 2] become [3, 1, 2] and then [3,
                // 2, 1].
                for (int i = 0; i < most_visited.size(); i++)
                    for (int j = i + 1; j < most_visited.size(); j++) {
                        JSONObject board_i = most_visited.get(i);
                        JSONObject board_j = most_visited.get(j);
                        int count_i = board_i.getInt("count");
                        int count_j = board_j.getInt("count");
                        if (count_i < count_j) {
                            most_visited.remove(j);
                            most_visited.add(i, board_j);
                        }
                    }

                SharedPreferences sp = getSharedPreferences("byrmostvisited", MODE_PRIVATE);
                SharedPreferences.Editor mostvisitedEditor = sp.edit();
                mostvisitedEditor.putString("content", new JSONArray(Arrays.asList(most_visited.toArray())).toString());
                mostvisitedEditor.apply(); //写入

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 屏蔽名单同步至SharedPreferences
     */
    private class SyncBlacklistTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Writes the whole current set as one comma-joined string. Set order is not fixed, so
            // the stored order may differ between writes.
            SharedPreferences sp = getSharedPreferences("byrblacklist", MODE_PRIVATE);
            SharedPreferences.Editor blacklistEditor = sp.edit();
            blacklistEditor.putString("content",  TextUtils.join(",", blacklist.toArray()));
            blacklistEditor.apply(); //写入
            return null;
        }
    }
}
