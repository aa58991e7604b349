package com.zalsatix.datastructure;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.utils.IliHelperMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Lower-cased bad words and phrases, kept in a TreeSet and cached on disk as a serialized object
 * so the text asset is only parsed when the cache is missing or stale.
 */
public class BadWordsSet {
	private static final char REPLACEMENT_TEXT = '*';

	private File pathOfDirectory;
	private String nameOfFile;
	private TreeSet<String> tree;

	public BadWordsSet() {
		pathOfDirectory = IliApplication.getInstance().getApplicationContext().getFilesDir();
		nameOfFile = "ILI" + IliApplication.getInstance().getPreferencesManager().getAppId() + ".badWordsData";

		// The field is always null here, so a load is attempted on every construction; if loading
		// fails, tree stays null and contains() will throw.
		if (tree == null) {
			try {
				loadData();
			} catch (IOException e) {
				Log.e("Bad Words", "Loading bad words", e);
			}
		}
	}

	private void loadData() throws IOException {

		// The serialized cache wins; the asset file is read only when the cache is rejected or
		// unreadable.
		tree = readTreeObject();

		if (tree == null) {
			tree = loadDataToTreeFromFile();
		}
	}

	private void saveData(TreeSet<String> tree) {
		try {
			File file = new File(pathOfDirectory, nameOfFile);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(tree);
			out.close();
			fos.close();
			// The hash stored in preferences marks the cache as matching the current resource
			// hash; it is saved only after the object is fully written.
			String mHash = IliApplication.getInstance().getString(R.string.badWords_hash);
			IliApplication.getInstance().getPreferencesManager().saveBadWordsFileHash(mHash);
		} catch (IOException i) {
			Log.e("IOEXCEPTION", i.toString(), i);
		}
	}

	/**
	 * Checks if the input word is a bad word. The word is lower-cased before
	 * the lookup.
	 * 
	 * @param word
	 *            Word that will be checked if it is a bad word
	 * @return true if the word is a bad word, false otherwise.
	 */
	public boolean contains(String word) {
		return tree.contains(word.toLowerCase());
	}

	/**
	 * Words are stored as given, not lower-cased, so a word with capitals added here is never
	 * matched by contains().
	 */
	public void addWord(String word) {
		tree.add(word);
	}

	@SuppressWarnings("unchecked")
	private TreeSet<String> readTreeObject() {

		// If the bad words hash in res/values/strings.xml does not equal that of the one in shared preferences
		if (!IliApplication.getInstance().getResources().getString(R.string.badWords_hash).equals(
		    IliApplication.getInstance().getPreferencesManager().getBadWordsHash()))
			return null;

		TreeSet<String> tree = null;
		File file = new File(pathOfDirectory, nameOfFile);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);

			tree = (TreeSet<String>) ois.readObject();

			ois.close();
			fis.close();
		} catch (IOException e) {
			// An unreadable or incompatible cache file is deleted so the next load rebuilds it
			// from the asset.
			file.delete();
		} catch (ClassNotFoundException e) {
			file.delete();
		}
		return tree;
	}

	private TreeSet<String> loadDataToTreeFromFile() throws IOException {
		TreeSet<String> tree = new TreeSet<String>();
		AssetManager assetManager = IliApplication.getInstance().getAssets();
		InputStream stream = assetManager.open("badWords.text");
		Scanner sc = new Scanner(stream);
		String lineToAdd;
		while(sc.hasNextLine()) {
			lineToAdd = sc.nextLine();
			if (lineToAdd == null) continue;
			// Lines are cleaned and lower-cased the same way as messages, so phrase lookups line
			// up with filterWords input.
			lineToAdd = IliHelperMethods.cleanSentence(lineToAdd).toLowerCase();
			if(!lineToAdd.isEmpty())
				tree.add(lineToAdd);
		}
		sc.close();
		// A copy of the tree is written to disk off the calling thread; this method returns the
		// in-memory tree at once.
		final TreeSet<String> copy = new TreeSet<String>(tree);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... voids) {
				saveData(copy);
				return null;
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return tree;
	}

	/**
	 * Checks all the possible sub-strings of a string against a BadWords object
	 * and returns a new String with the replaced string.
	 */
	public String filterWords(String message){
		// Tries every run of consecutive words, longest first. For three words "a b c" the checks
		// are "a b c", then "a b", "b c", then "a", "b", "c".
		String sentence = IliHelperMethods.cleanSentence(message);
		String [] sentenceArray = sentence.split(" ");
		List<String> sub_sentenceArray = Arrays.asList(sentenceArray); 
		String toCheck;
		int maxlength = sentenceArray.length;
		int endIndex;
        for(int substringLength = maxlength; substringLength >= 1; substringLength--) { 
            int substringRange = maxlength-substringLength; //last start index for a given substring length. 
            for(int i = 0; i<=substringRange; i++) {                 
            	endIndex = substringLength+i;
            	toCheck = join(sub_sentenceArray.subList(i, endIndex));
            	if(contains(toCheck)) {
            		for(int j = i; j<endIndex; j++)
            			sub_sentenceArray.set(j, getTextReplaced(sub_sentenceArray.get(j)));
            		// Replaces every occurrence of the phrase in the sentence as whole words, not
            		// inside longer words.
            		sentence = sentence.replaceAll("(?<![^ ])" + Pattern.quote(toCheck) + "(?![^ ])",
            				getTextReplaced(toCheck));
            	}
            } 
        } 
        return sentence;
    }
	
	private String join(List<String> sub_sentenceArray) {
		StringBuilder string = new StringBuilder();
		for(String elem : sub_sentenceArray) {
			string.append(elem).append(' ');
		}
		// trim drops the trailing space added after the last word.
		return string.toString().trim();
	}

	private String getTextReplaced(String textToBeReplaced) {
		// Masks every character except spaces, so "bad word" becomes "*** ****" and word lengths
		// and spacing are kept.
		return textToBeReplaced.replaceAll("[^ ]", REPLACEMENT_TEXT + "");
	}
}
