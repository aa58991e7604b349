/*
 * Saves authentication form field definitions and field-id-to-token maps as Java-serialized
 * objects in app-private files, one file per validation type, and reads them back. Each save and
 * load pair builds the file name from the same prefix plus the validation type's string form, so a
 * load only finds what a save with the same type wrote. A load before any save fails with an
 * IOException from openFileInput.
 */
package com.zalsatix.eventbrowser.authentication.utils;

import android.content.Context;

import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.model.dynamicauthentication.Field;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class InternalStorage {

    private final static String FIELDS_PREFIX = "fields-";
    private final static String IDS_TOKENS_PREFIX = "IDS-TOKENS";

    public static void saveFields(Context context, Field[] fields, ValidationType validationType) throws IOException {
        saveToFile(FIELDS_PREFIX + validationType.toString(), context, fields);
    }

    public static void saveFieldIdTokenPair(Context context, HashMap<String, String> pairs, ValidationType validationType) throws IOException{
        saveToFile(IDS_TOKENS_PREFIX + validationType.toString(), context, pairs);
    }


    /**
     * MODE_PRIVATE replaces any existing file of that name, so each save overwrites the previous
     * data for that validation type.
     */
    private static void saveToFile(String name, Context context, Serializable object) throws IOException {
        FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(object);
        fos.close();
    }

    public static Field[] loadFields(Context context, ValidationType validationType) throws IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput(FIELDS_PREFIX + validationType.toString());
        ObjectInputStream is = new ObjectInputStream(fis);
        // Throws ClassCastException if the file holds something other than a Field array.
        Field[] fields = (Field[]) is.readObject();
        is.close();
        return fields;
    }

    public static HashMap<String, String> loadIdTokenPair(Context context, ValidationType validationType) throws IOException, ClassNotFoundException{
        FileInputStream fis = context.openFileInput(IDS_TOKENS_PREFIX + validationType.toString());
        ObjectInputStream is = new ObjectInputStream(fis);
        // The cast is unchecked, so the key and value types of the entries are not verified here.
        HashMap<String, String> pairs = (HashMap<String, String>)is.readObject();
        is.close();
        return pairs;
    }
}
