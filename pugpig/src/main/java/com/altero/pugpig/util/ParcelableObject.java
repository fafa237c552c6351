/*
 * Passes in-process object references through parcels. The constructor stores the object in a
 * static map under a fresh id, and writeToParcel writes only that id. CREATOR rebuilds an instance
 * holding the id, so object() can look the object up again.
 */
package com.altero.pugpig.util;

import java.util.HashMap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries any object of this process through an Intent extra. The object stays in a registry and
 * only its id is written to the parcel, so it is read back as the same object.
 */
public class ParcelableObject implements Parcelable
{
    private static final HashMap<Integer,Object> registry = new HashMap<Integer,Object>();
    private static int nextId = 0;

    private int id;

    public ParcelableObject(Object object) {
        synchronized (registry) {
            // Ids start at 1 and increase, assigned under the registry lock so that two threads
            // never share one.
            id = ++nextId;
            registry.put(id, object);
        }
    }

    private ParcelableObject(int id) {
        this.id = id;
    }

    /**
     * The object carried, which may be null.
     */
    public Object object() {
        synchronized (registry) {
            // Gives null for an id that is not in this process's registry, for example after the
            // process has restarted.
            return registry.get(id);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<ParcelableObject> CREATOR = new Parcelable.Creator<ParcelableObject>() {
        public ParcelableObject createFromParcel(Parcel source) {
            return new ParcelableObject(source.readInt());
        }

        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };
}
