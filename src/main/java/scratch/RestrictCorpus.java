/*
 * Parses the corpus file named by aFile, restricts it to the languages listed in langs, and prints
 * the result. An I/O failure prints its stack trace instead.
 */
package scratch;

import fig.basic.Option;

import java.io.IOException;
import java.util.ArrayList;

import nuts.io.IO;
import nuts.util.CollUtils;

import pepper.Corpus;

public class RestrictCorpus implements Runnable
{

  @Option
  public ArrayList<String> langs = new ArrayList<String>();
  @Option
  public String aFile = "";
   
  public static void main(String [] args)
  {
    IO.runLight(args, new RestrictCorpus());
  }

  @Override
  public void run()
  {
    try
    {
      Corpus c = Corpus.parse(aFile);
      c = Corpus.restrict(c, CollUtils.set(langs));
      System.out.println(c);
    } catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  
}
