/*
 * Scans resource XML files for words from a blocklist and prints where each one occurs. main loads
 * the blocklist into the shared static senseWordLib, then run reads the matching subfolders of the
 * given directory. It parses each XML file and tests the text of each child of its root against
 * every blocklist word through checkTextHasWord. Hits collect in the static sensWord list, which
 * main prints before exiting. loadSensitiveWord must run before run, since an empty blocklist
 * finds nothing, and both lists keep growing across repeated calls.
 */
package com.renvavik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CheckSenseWord {
	/**
	 * Holds one "[word]in[path]" entry per matching word per element, so the same word can appear
	 * several times for one file.
	 */
	public static List<String>  sensWord= new ArrayList<String>();
	/**
	 * Blocklist entries in file order, trimmed and never blank; duplicate lines are kept.
	 */
	public static ArrayList<String> senseWordLib = new ArrayList<String>(); 

	/**
	 * Expects the blocklist path, then the directory to scan. Exit status is 0 after a scan, 1 if
	 * the second argument is not a directory, and 2 from loadSensitiveWord.
	 */
	public static void main(String[] args) {
		String libpath = args[0];
		String path = args[1];
		loadSensitiveWord(libpath);
		File rootDir = new File(path);
		if (rootDir.isDirectory()) {
			run(rootDir);
			// Prints nothing when there is no hit, so empty output means no blocklist word was
			// found.
			if (sensWord.size() == 0) {
				System.out.print("");
			} else {
				System.out.print(sensWord);
			}
			Runtime.getRuntime().exit(0);
		} else {
			System.out.print("not dir");
			Runtime.getRuntime().exit(1);
		}
	}

	/**
	 * Only direct subfolders of rootDir that pass the name test are read, and only the files
	 * directly inside them; deeper folders are not walked.
	 */
	public static void run(File rootDir) {
		File[] fileList = rootDir.listFiles();
		for (File file : fileList) {
			if (file.isDirectory() && "values"
					.startsWith(file.getName().toLowerCase())) {
				File[] xmls = file.listFiles();
				for (File xml : xmls) {					
					SAXReader saxReader = new SAXReader();
					InputStreamReader xmlReader = null;
					FileInputStream input = null;
					try {
						// Empty files are skipped before parsing; the finally block still runs on
						// continue, with both streams null.
						if(xml.length() == 0){
							continue;
						}
						// resource files never need external entities or DTDs
						saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						input = new FileInputStream(xml);
						xmlReader = new InputStreamReader(input,"UTF-8");
						Document document = saxReader.read(xmlReader);
						Element root = document.getRootElement();
						String xmlWord = "";
						// Each direct child of the root is tried against every blocklist word, so
						// one element can add several hits.
						for (Iterator<Element> iter = root.elementIterator(); iter
								.hasNext();) {
							int libSize = senseWordLib.size() ;
							Element element = iter.next();
							for(int libIndex = 0; libIndex < libSize; libIndex++){
								xmlWord = element.getText().toLowerCase();
								String dic = senseWordLib.get(libIndex);
								if (checkTextHasWord(xmlWord, dic)) {
									// The shown path starts at the first "res" in the file path:
									// /home/app/res/values/strings.xml gives
									// res/values/strings.xml. Without any "res", Math.max keeps
									// the whole path.
									String foundInfo = new StringBuilder()
										.append("[")
										.append(dic)
										.append("]in[")
										.append(xml.toString()
												.substring(Math.max(0, xml.getPath().indexOf("res"))))
										.append("]").toString();
									sensWord.add(foundInfo);
								}
							}
						}						
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						if (xmlReader != null){							
							try{
								xmlReader.close();
							}catch(IOException e){
							}
						}
						if (input != null){
							try {
								input.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}

	}

	public static void loadSensitiveWord(String libPath){
		File libFile = new File(libPath);
		if (!libFile.exists()){
			System.out.println("lib not found");
			Runtime.getRuntime().exit(2);
		}
		BufferedReader bufferread = null;
		InputStreamReader instream = null;
		FileInputStream input = null;
		try {
			input = new FileInputStream(libFile);
			// The blocklist is read as GBK text, one word per line.
			instream = new InputStreamReader(input,"gbk");
			bufferread = new BufferedReader(instream);
			for (String word = bufferread.readLine(); word != null; word = bufferread
					.readLine()) {
				word = word.trim();
				if (!word.equals("")) {
					senseWordLib.add(word);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Runtime.getRuntime().exit(2);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Runtime.getRuntime().exit(2);
		} catch (IOException e) {
			e.printStackTrace();
			Runtime.getRuntime().exit(2);
		} finally{
			if (bufferread != null){
				try{
					bufferread.close();
				}catch(IOException e){}
			}
			if (instream != null){
				try{
					instream.close();
				}catch(IOException e){}
			}
			if (input != null){
				try{
					input.close();
				}catch(IOException e){}
			}
		}		
	}

	// A match counts only when the word is not glued to surrounding letters.
	public static boolean checkTextHasWord(String text, String word) {
		// Only the word is lowercased here; run passes text that is already lowercased.
		String targetWord = word.toLowerCase();
		int wordLen = targetWord.length();
		int sumlength = text.length();
		int wordIndex = 0;
		int wordLastIndex = 0;
		boolean isPreDivider = false;
		boolean isPostDivider = false;
		char firstChar = ' ';
		char lastChar = ' ';
		char preChar = ' ';
		char postChar = ' ';
		// The search resumes one character after each start, so overlapping occurrences are also
		// tried.
		wordIndex = text.indexOf(targetWord);
		while (wordIndex >= 0) {
			isPreDivider = false;
			isPostDivider = false;
			if (wordIndex == 0) {
				isPreDivider = true;
			} else {
				// A word that begins with a non-letter counts as bounded on that side whatever
				// precedes it, and the same holds at its end.
				firstChar = targetWord.charAt(0);
				if (!isCharALetter(firstChar)) {
					isPreDivider = true;
				} else {
					preChar = text.charAt(wordIndex - 1);
					if (!isCharALetter(preChar)) {
						isPreDivider = true;
					}
				}
			}
			// For text "bad word" and word "bad", the match at 0 ends at 2 and is followed by a
			// space, so true is returned. In "badge" the following g blocks it, and no later match
			// exists, giving false.
			wordLastIndex = wordIndex + wordLen - 1;
			if (sumlength - 1 == wordLastIndex) {
				isPostDivider = true;
			} else {
				lastChar = targetWord.charAt(wordLen - 1);
				if (!isCharALetter(lastChar)) {
					isPostDivider = true;
				} else {
					postChar = text.charAt(wordLastIndex + 1);
					if (!isCharALetter(postChar)) {
						isPostDivider = true;
					}
				}
			}
			if (isPreDivider && isPostDivider) {
				return true;
			}
			wordIndex = text.indexOf(targetWord, wordIndex + 1);
		}
		return false;
	}

	/**
	 * Only ASCII A-Z and a-z count as letters, so digits, punctuation and non-Latin characters all
	 * act as dividers; "bad1" therefore matches "bad".
	 */
	public static boolean isCharALetter(char character) {
		if (((character >= 'a') && (character <= 'z'))
				|| ((character >= 'A') && (character <= 'Z'))) {
			return true;
		}
		return false;
	}
}
