/*
 * Builds one Language per directory path, in the order given to read(), which must run before
 * size() or get(). A language is loaded from a cache entry named after its directory when
 * cachePath is set, readCache is true and that entry exists. Otherwise it accumulates word tokens
 * from every file in the directory, and the result is written to the cache whenever cachePath is
 * set.
 */
package pepper;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LanguageBank {
  @Option(gloss="Where to store the sufficient statistics of the languages") public static String cachePath;
  @Option(gloss="Whether to use the cache to load languages") public static boolean readCache=true;
  @Option(gloss="Maximum number of words to load") public static int maxWords=-1;

  private List<Language> languages;

  public void read(List<String> languagePaths) throws IOException {
    languages = new ArrayList<Language>();
    for (String languagePath : languagePaths) {
      languages.add(readLanguageFromDir(languagePath));
    }
  }

  private Language readLanguageFromDir(String dirPath) throws IOException {
    LogInfo.track("readLanguageFromDir(%s)", dirPath);
    String name = new File(dirPath).getName();
    Language language = new Language(name);
    String langCachePath = cachePath + "/" + name;
    // cachePath is tested for null first, so the cache entry is only looked at when a cache
    // directory is configured.
    if (cachePath == null || !readCache || !new File(langCachePath).exists()) {
      for (File filePath : new File(dirPath).listFiles()) {
        LogInfo.logs(filePath);
        // A false return means the maxWords limit was reached, so the remaining files in the
        // directory are not read.
        if (!addFileToLanguage(filePath.toString(), language))
          break;
      }
      if (cachePath != null)
        language.writeCache(langCachePath);
    } else {
      LogInfo.logs("Reading from cache");
      language.readCache(langCachePath);
    }
    LogInfo.logss(language);
    LogInfo.end_track();
    return language;
  }

  private boolean addFileToLanguage(String path, Language language) throws IOException {
    BufferedReader in = IOUtils.openIn(path);
    String line;
    while ((line = in.readLine()) != null) {
      String[] tokens = line.split(" ");
      for (String token : tokens)
        language.addWordToken(token);
      // -1 means no limit. The check runs only after a whole line, so the count can pass maxWords:
      // with maxWords 10, 8 words so far and a 5-token line, reading stops at 13.
      if (maxWords != -1 && language.getNumWords() >= maxWords) {
        in.close();
        return false;
      }
    }
    in.close();
    return true;
  }

  public int size() { return languages.size(); }
  public Language get(int i) { return languages.get(i); }
}
