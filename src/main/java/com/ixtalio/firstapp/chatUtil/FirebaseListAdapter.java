/*
 * Mirrors a Firebase query into two parallel lists, mKeys and mModels, that share indexes. Each
 * child event changes both lists at the same position and then notifies the list view. getView
 * inflates the layout when no view is recycled and lets the subclass fill it through populateView.
 * The listener is attached in the constructor and stays until cleanup removes it and empties both
 * lists.
 */
package com.ixtalio.firstapp.chatUtil;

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

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter that keeps the children of a Firebase query as models of class T, in the
 * query's order, and binds each to the layout through populateView.
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {

    private final Query mRef;
    private final Class<T> mModelClass;
    private final int mLayout;
    private final LayoutInflater mInflater;
    /**
     * mModels.get(i) and mKeys.get(i) belong to the same child, so change both together or
     * neither.
     */
    private final List<T> mModels = new ArrayList<T>();
    private final List<String> mKeys = new ArrayList<String>();
    private final ChildEventListener mListener;

    public FirebaseListAdapter(Query mRef, Class<T> mModelClass, int mLayout, Activity activity) {
        this.mRef = mRef;
        this.mModelClass = mModelClass;
        this.mLayout = mLayout;
        mInflater = activity.getLayoutInflater();

        mListener = this.mRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // previousChildName places the new child in query order rather than at the end.
                insert(dataSnapshot, previousChildName);
                notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                // The row is found by key, because the models hold no key.
                int index = mKeys.indexOf(dataSnapshot.getKey());
                mModels.set(index, dataSnapshot.getValue(FirebaseListAdapter.this.mModelClass));
                notifyDataSetChanged();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                int index = mKeys.indexOf(dataSnapshot.getKey());
                // Both removals use the same index, so the lists stay aligned.
                mKeys.remove(index);
                mModels.remove(index);
                notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                // A move is a removal and then an insert after the new previous sibling. For keys
                // [a, b, c], moving c after a gives [a, b] and then [a, c, b].
                int index = mKeys.indexOf(dataSnapshot.getKey());
                mKeys.remove(index);
                mModels.remove(index);
                insert(dataSnapshot, previousChildName);
                notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e("FirebaseListAdapter", "Listen was cancelled: " + firebaseError.getMessage());
            }
        });
    }

    // Puts the child right after previousChildName, or first when there is none
    private void insert(DataSnapshot dataSnapshot, String previousChildName) {
        // With keys [a, b] and previousChildName b, indexOf gives 1, so the child goes at index 2,
        // the end.
        int index = previousChildName == null ? 0 : mKeys.indexOf(previousChildName) + 1;
        mKeys.add(index, dataSnapshot.getKey());
        mModels.add(index, dataSnapshot.getValue(mModelClass));
    }

    /**
     * Without this call the query keeps sending events to the adapter after its screen is done.
     */
    public void cleanup() {
        mRef.removeEventListener(mListener);
        mModels.clear();
        mKeys.clear();
    }

    @Override
    public int getCount() {
        return mModels.size();
    }

    @Override
    public Object getItem(int i) {
        return mModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an id does not stay with its child after inserts or
        // moves.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mInflater.inflate(mLayout, viewGroup, false);
        }
        populateView(view, mModels.get(i));
        return view;
    }

    protected abstract void populateView(View v, T model);
}
