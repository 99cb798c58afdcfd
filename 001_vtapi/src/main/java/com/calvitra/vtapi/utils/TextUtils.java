/*
 * Cleans raw text before analysis and stores or loads strings as UTF-8 files. preProcessText
 * chains the steps: it strips XML-invalid characters, normalises quotes, and drops oversized or
 * repetitive words. It then rejects input that is empty, looks like markup, or has nothing left
 * beyond what WORD_DIFFERENCE_SPACES_PATTERN removes. The URL helpers map a URL to a file name
 * inside a folder by URL-encoding it.
 */
package com.calvitra.vtapi.utils;

import com.calvitra.vtapi.config.Constants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@Slf4j
public class TextUtils {

  private static TextUtils instance = null;

  public static synchronized TextUtils getInstance() {
    if( instance == null ) {
      instance = new TextUtils();
    }
    return instance;
  }

  /**
   * Remove any invalid XML character from a string.
   *
   * @param text String to remove invalid xml character.
   * @return cleaned string
   */
  public String removeInvalidXmlCharacters(String text) {
    // Null yields an empty string, so callers always get a non-null result.
    if (text == null) {
      return "";
    }

    StringBuilder validXmlContent = new StringBuilder();

    text = Constants.XML_CONTROL_PATTERN.matcher(text).replaceAll(" ");

    final Pattern p = Constants.UNICODE_SURROGATE_BLOCK_PATTERN;

    char[] chars = text.toCharArray();
    // Each char is tested on its own, so a surrogate half is judged without its partner.
    for (char character : chars) {
      if (!p.matcher(character + "").matches()) {
        validXmlContent.append(character);
      }
    }
    return validXmlContent.toString();
  }

  /**
   * Splits on plain and no-break spaces. Dropped words leave no gap, and each kept word is
   * followed by one space, so the result ends with a space.
   */
  public String removeLongCharacterStrings(String text, int threshold) {
    StringBuilder validContent = new StringBuilder();

    String[] words = text.split("[ \\u00a0]");
    for (String word : words) {
      if (word.length() > threshold || Constants.REPEATED_CHAR_SEQUENCE_PATTERN.matcher(word).matches()) {
        continue;
      }
      Matcher m = Constants.REPEATED_CHAR_SEQUENCE_PATTERN2.matcher(word);
      if (m.find()) {
        // Replaces the text from group 1's start to group 2's end with group 2's first five
        // characters.
        String rword = word.substring(0, m.start(1));
        rword += m.group(2).substring(0, 5);
        rword += word.substring(m.end(2));
        word = rword;
      }
      validContent.append(word).append(" ");
    }

    return validContent.toString();
  }

  public String preProcessText(final String inputText, final boolean isWebScan) throws IOException {
    String text = removeInvalidXmlCharacters(inputText);
    // The first rejection check uses this trimmed form, taken before quote and word processing. A
    // text emptied only by those later steps is caught by the second check.
    String trimmedText = text.trim();
    text = Constants.WORD_QUOTES_PATTERN.matcher(text).replaceAll("\'").trim();
    text = removeLongCharacterStrings(text, 500).trim();
    if (isWebScan) {
      text = Constants.WORD_FANCY_QUOTES_PATTERN.matcher(text).replaceAll("\"");
    }
    if ("".equals(trimmedText) || Objects.requireNonNull(trimmedText).startsWith("<") || trimmedText.contains("<?xml")) {
      throw new IOException(('\'' + text + "\' - Text not suitable for analysis"));
    }
    if (Constants.WORD_DIFFERENCE_SPACES_PATTERN.matcher(text).replaceAll("").isEmpty()) {
      throw new IOException(('\'' + text + "\' - Text not suitable for analysis"));
    }
    return text;
  }


  public void writeURL( String folder, String url, String content ) {
    this.writeString(folder + "/" + URLEncoder.encode(url, StandardCharsets.UTF_8), content);
  }

  public String readURL( String folder, String url ) {
    return this.readString(folder + "/" + URLEncoder.encode(url, StandardCharsets.UTF_8));
  }

  public void writeString( String filename, String content ) {
    try( FileOutputStream fos = new FileOutputStream(filename); BufferedOutputStream bos = new BufferedOutputStream(fos) ) {
      // Written as UTF-8, as readString decodes it. Failures are only trace-logged.
      bos.write(content.getBytes(StandardCharsets.UTF_8));
    } catch( IOException e ) {
      log.trace("Issue with writing string", e);
    }
  }

  public String readString( String filename ) {
    try {
      // Returns null when the file cannot be read, e.g. when nothing was written for that URL.
      return FileUtils.readFileToString(new File(filename), StandardCharsets.UTF_8);
    } catch( IOException e ) {
      log.trace("Issue with reading string", e);
    }
    return null;
  }

}
