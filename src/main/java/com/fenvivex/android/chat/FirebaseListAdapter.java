package com.fenvivex.android.chat;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.fenvivex.android.R;
import com.fenvivex.android.model.Chat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a list in step with the children of a realtime database location, in their order there.
 * Each chat type has its own row layout; subclasses fill the row in populateView.
 */
public abstract class FirebaseListAdapter<T extends Chat> extends BaseAdapter {

    private static final String[] TYPES = {"msg_s", "msg_r", "msg_i_s", "msg_i_r", "msg_my_list"};
    private static final int[] LAYOUTS = {R.layout.row_chat_sent, R.layout.row_chat_received,
            R.layout.row_chat_image_sent, R.layout.row_chat_image_received, R.layout.row_chat_my_list};

    protected Query mRef;
    protected Map<String, T> mModelKeys = new HashMap<>();
    private final Class<T> mModelClass;
    private final LayoutInflater mInflater;
    private final List<T> mModels = new ArrayList<>();
    private final List<String> mKeys = new ArrayList<>();

    public FirebaseListAdapter(Query mRef, Class<T> mModelClass, Activity activity) {
        this.mRef = mRef;
        this.mModelClass = mModelClass;
        mInflater = activity.getLayoutInflater();
        mRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                T model = snapshot.getValue(FirebaseListAdapter.this.mModelClass);
                int index = previousChildName == null ? 0 : mKeys.indexOf(previousChildName) + 1;
                mModels.add(index, model);
                mKeys.add(index, snapshot.getKey());
                mModelKeys.put(snapshot.getKey(), model);
                notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                T model = snapshot.getValue(FirebaseListAdapter.this.mModelClass);
                int index = mKeys.indexOf(snapshot.getKey());
                mModels.set(index, model);
                mModelKeys.put(snapshot.getKey(), model);
                notifyDataSetChanged();
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                int index = mKeys.indexOf(snapshot.getKey());
                mKeys.remove(index);
                mModels.remove(index);
                mModelKeys.remove(snapshot.getKey());
                notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                int index = mKeys.indexOf(snapshot.getKey());
                T model = mModels.remove(index);
                mKeys.remove(index);
                int newIndex = previousChildName == null ? 0 : mKeys.indexOf(previousChildName) + 1;
                mModels.add(newIndex, model);
                mKeys.add(newIndex, snapshot.getKey());
                notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.d("FirebaseListAdapter", "Listen was cancelled: " + firebaseError.getMessage());
            }
        });
    }

    @Override
    public int getCount() {
        return mModels.size();
    }

    @Override
    public T getItem(int position) {
        return mModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return LAYOUTS.length;
    }

    /**
     * The index of the chat's type in TYPES; any other type shows as a received message.
     */
    @Override
    public int getItemViewType(int position) {
        String type = getItem(position).getType();
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return i;
            }
        }
        return 1;
    }

    /**
     * Rows are inflated fresh each time, because populateView only ever shows parts of a row.
     * The date row shows above the first message of each day; sameGroup is 1 when the previous
     * message has the same author.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(LAYOUTS[getItemViewType(position)], parent, false);
        T model = getItem(position);
        boolean isDateVisible = true;
        int sameGroup = 0;
        if (position > 0) {
            T previous = getItem(position - 1);
            isDateVisible = !sameDay(previous.getDatetime(), model.getDatetime());
            if (previous.getAuthor() != null && previous.getAuthor().equals(model.getAuthor())) {
                sameGroup = 1;
            }
        }
        populateView(view, model, sameGroup, isDateVisible);
        return view;
    }

    private static boolean sameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    protected abstract void populateView(View view, T model, int sameGroup, boolean isDateVisible);
}
