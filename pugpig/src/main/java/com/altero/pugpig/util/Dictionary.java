/*
 * Wraps a HashMap from String keys to values with typed setters and getters, and saves or loads
 * that map as a Java-serialized HashMap in a file; URL variants accept only file URLs. Loading
 * returns null, and saving returns false, on I/O failure. Getters cast the stored value, so a key
 * holding another type throws ClassCastException, while a missing key gives 0, 0.0 or false.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class Dictionary implements Serializable
{
    private HashMap<String,Object> map;

    /*
     * Convenience constructors
     */
    public static Dictionary withContentsOfFile(String path) {
        Dictionary dictionary = null;
        // The file holds the serialized HashMap itself, the form writeToFile produces, not a
        // Dictionary; an I/O or class-lookup failure leaves dictionary null.
        try (FileInputStream fileStream = new FileInputStream(new File(path))) {
            ObjectInputStream objectStream = new ObjectInputStream(new BufferedInputStream(fileStream));
            dictionary = new Dictionary((HashMap)objectStream.readObject());
            objectStream.close();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return dictionary;
    }

    public static Dictionary withContentsOfURL(URL url) {
        // Any protocol other than file, compared ignoring case, returns null without touching the
        // file system.
        if (!url.getProtocol().equalsIgnoreCase("file"))
            return null;

        return withContentsOfFile(url.getPath());
    }

    public static Dictionary withObject(Object value, String key) {
        Dictionary dictionary = new Dictionary();
        dictionary.map.put(key, value);
        return dictionary;
    }

    public static Dictionary withObjectsAndKeys(Object[] objkeys) {
        Dictionary dictionary = new Dictionary();
        // Entries alternate value then key, so {v1, "a", v2, "b"} maps a to v1 and b to v2; an
        // odd-length array throws ArrayIndexOutOfBoundsException on its last value, and a repeated
        // key keeps the later value.
        for (int i=0; i<objkeys.length; i+=2)
            dictionary.map.put((String)objkeys[i+1], objkeys[i]);
        return dictionary;
    }

    /*
     * Constructors
     */
    public Dictionary() {
        this(new HashMap<String,Object>());
    }

    private Dictionary(HashMap<String,Object> map) {
        this.map = map;
    }

    /*
     * Stream methods
     */
    public boolean writeToFile(String path) {
        // FileOutputStream creates or empties the file before anything is written, so a false
        // return does not mean the old contents survive.
        try (OutputStream fileStream = new BufferedOutputStream(new FileOutputStream(new File(path)), 8192)) {
            ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
            objectStream.writeObject(map);
            objectStream.close();
            return true;
        }
        catch (NotSerializableException e) {
            Helper.Log("Dictionary not serializable %s", path);
            return false;
        }
        catch (IOException e) {
            return false;
        }
    }

    public boolean writeToURL(URL url) {
        if (url.getProtocol().equalsIgnoreCase("file"))
            return writeToFile(url.getFile());
        else
            return false;
    }

    /*
     * Setting methods
     */
    public void setObject(Object object, String key) {
        map.put(key, object);
    }

    public void setURLString(URL value, String key) {
        map.put(key, value);
    }

    public void setInteger(int value, String key) {
        map.put(key, new Integer(value));
    }

    public void setFloat(float value, String key) {
        map.put(key, new Float(value));
    }

    public void setBool(boolean value, String key) {
        map.put(key, new Boolean(value));
    }

    /*
     * Getting methods
     */
    public Object objectForKey(String key) {
        return map.get(key);
    }

    public URL URLStringForKey(String key) {
        return (URL)map.get(key);
    }

    public int integerForKey(String key) {
        Object o = map.get(key);
        // Any Number is accepted, so a stored Float 2.9 reads back as 2.
        return o != null ? ((Number)o).intValue() : 0;
    }

    public float floatForKey(String key) {
        Object o = map.get(key);
        return o != null ? ((Number)o).floatValue() : 0.0f;
    }

    public boolean boolForKey(String key) {
        Object o = map.get(key);
        return o != null ? (Boolean)o : false;
    }

    /*
     * Removing methods
     */
    public void removeObjectForKey(String key) {
        map.remove(key);
    }

    public void removeObjectsForKeys(ArrayList keys) {
        // Each element is cast to String as the loop reaches it, so a non-String element throws
        // ClassCastException after the earlier keys are already removed.
        for (String key : (ArrayList<String>)keys)
            map.remove(key);
    }

    public void removeAllObjects() {
        map.clear();
    }

    /*
     * All keys
     */
    public ArrayList allKeys() {
        // A copy, so later changes to the dictionary do not show in the returned list.
        return new ArrayList(map.keySet());
    }

    /*
     * Serializable methods
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        // Writes the default fields, then the map; readObject must read them back in this same
        // order.
        stream.defaultWriteObject();
        stream.writeObject(map);
    }

    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        map = (HashMap)stream.readObject();
    }
}
