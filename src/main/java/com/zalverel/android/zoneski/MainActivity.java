/*
 * Shows the site's posts as a list. onCreate installs an empty ArticlesAdapter at once. An
 * AsyncTask then fetches root_url + "/posts" off the main thread, turns each element of the JSON
 * array into a Post and hands the whole list back to the main thread. There the posts are added to
 * the adapter in one step. Any failure is logged and gives an empty list, so the screen never
 * shows part of a feed.
 */
package com.zalverel.android.zoneski;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.zalverel.adapter.ArticlesAdapter;
import com.zalverel.object.Post;
import com.zalverel.push.Device;
import com.zalverel.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * The start: the list of the site's posts, read from root_url + "/posts".
 */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArticlesAdapter adapter = new ArticlesAdapter(this, new ArrayList<Post>());
        setListAdapter(adapter);
        Device.getInstance().register();

        new AsyncTask<Void, Void, List<Post>>() {
            @Override
            protected List<Post> doInBackground(Void... params) {
                List<Post> posts = new ArrayList<Post>();
                try {
                    HttpResponse response = new DefaultHttpClient().execute(
                            new HttpGet(Utils.SettingsUtils.getRootUrl() + "/posts"));
                    // The body must be a JSON array; an HTML error page or any other text throws
                    // here and lands in the catch below.
                    JSONArray json_posts = new JSONArray(EntityUtils.toString(response.getEntity()));
                    for (int i = 0; i < json_posts.length(); i++) {
                        posts.add(new Post(json_posts.getJSONObject(i), MainActivity.this));
                    }
                } catch (Exception ex) {
                    // A failed load leaves the list empty.
                    Crashlytics.logException(ex);
                    // Without this, the posts parsed before the failing element would still be
                    // shown.
                    posts.clear();
                }
                return posts;
            }

            @Override
            protected void onPostExecute(List<Post> posts) {
                adapter.addAll(posts);
            }
        }.execute();
    }
}
