/*
 * Samples synthetic cognate data from a FatLikelihoodModel: a root word is drawn phoneme by
 * phoneme, and each child language's word is derived from its parent's word. For each parent
 * position the generator chooses between substitution and deletion, then adds a run of insertions.
 * The public generate walks the language topology depth-first and passes each sampled word down as
 * the parent of its children. An evolution stores the parent word, target language, random source
 * and the current run lengths in fields that the private sample helpers read. So generateEvolution
 * must set these fields before any helper runs, and one instance cannot serve overlapping
 * evolutions.
 */
package sage;

import static fig.prob.SampleUtils.sampleMultinomial;

import fig.basic.Option;

import goblin.CognateId;
import goblin.DerivationTree;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.HLParams.ChoiceType;
import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;
import goblin.Taxon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;

import nuts.maxent.LabeledInstance;
import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Encodings;

import sage.LikelihoodModel.FatLikelihoodModel;

public final class FatGenerator {

  /**
   * Upper bound on the phonemes drawn for a root word and on the insertions made at any one
   * position, so sampling stops even if the end outcome is never drawn.
   */
  @Option
  public int maxInsert = 1000;

  private final FatLikelihoodModel model;

  private final int numPhonemes;

  private final char boundaryChar;

  /**
   * Parent word with the boundary character prepended, so position 0 is the boundary and position
   * k holds the parent's character k-1.
   */
  private String topWord;

  private Taxon botLang;

  private Random rand;

  /**
   * Generates a word for every language of the given topology, the root word first and each
   * child word evolved from its parent's.
   */
  public Arbre<DerivationNode> generate(Tree<String> languages, Random rand, CognateId id) {
    return generate(languages, null, rand, id);
  }

  /**
   * A null parent marks the root, whose word is sampled without a derivation; every other node
   * records the derivation from its parent's word.
   */
  private Arbre<DerivationNode> generate(Tree<String> languages, String parent, Random rand,
      CognateId id) {
    Taxon lang = new Taxon(languages.getLabel());
    DerivationTree.Derivation d = null;
    String word;
    if (parent == null)
      word = generateRoot(lang, rand);
    else {
      d = generateEvolution(parent, rand, lang, id);
      word = d.getCurrentWord();
    }
    DerivationNode derivNode = new DerivationNode(lang, word, d);
    Arbre<DerivationNode> result = new Arbre<DerivationNode>(derivNode);
    for (Tree<String> childrenLang : languages.getChildren())
      result.addLeaves(generate(childrenLang, word, rand, id));
    return result;
  }

  public FatGenerator(FatLikelihoodModel model) {
    this.model = model;
    boundaryChar =
        model.getEncodings().phoneId2Char(model.getEncodings().getBoundaryPhoneId());
    numPhonemes = model.getEncodings().getNumberOfPhonemes();
  }

  /**
   * Length of the current run of inserted characters, fed into each sampling context; a kept
   * character or the end of an insertion run resets it together with the deletion run.
   */
  private int cInsLength = 0;

  private int cDelLength = 0;

  private void resetInDelLengths() {
    cInsLength = 0;
    cDelLength = 0;
  }

  public String generateRoot(Taxon lang, Random rand) {
    StringBuilder result = new StringBuilder();
    result.append(boundaryChar);
    for (int j = 0; j < maxInsert; j++) {
      Encodings enc = model.getEncodings();
      int prev = enc.char2PhoneId(result.charAt(result.length() - 1));
      HLContext context = new HLContext(lang, enc, prev);
      FatContext fatContext = FatContext.baseFatContext(context);
      SortedSet<HLOutcome> outcomes = model.outcomes(fatContext);
      double[] prs = new double[outcomes.size()];
      int i = 0;
      for (HLOutcome out : outcomes)
        prs[i++] = Math.exp(model.logLikelihood(new LabeledInstance<FatContext, HLOutcome>(out,
            fatContext)));
      // The sampled index into the outcome set is used directly as a phone id: drawing the
      // boundary id ends the word, and any other id is appended and conditions the next draw.
      int choice = sampleMultinomial(rand, prs);
      if (choice == enc.getBoundaryPhoneId()) break;
      result.append(enc.phoneId2Char(choice));
    }
    return result.substring(1, result.length()).toString();
  }

  /**
   * Samples the evolution of the top word into botLang by substitutions, deletions and
   * insertions.
   */
  public Derivation generateEvolution(String top, Random rand, Taxon botLang, CognateId id) {
    this.topWord = boundaryChar + top;
    this.botLang = botLang;
    this.rand = rand;
    cInsLength = 0;
    cDelLength = 0;
    List<Integer> ancestors = new ArrayList<Integer>();
    StringBuilder result = new StringBuilder();
    result.append(boundaryChar);
    // Insertions before the first parent character are sampled at position 0, where the top
    // phoneme is the boundary.
    CharSequence insertions = generateIns(0, result, id);
    for (int i = 0; i < insertions.length(); i++)
      ancestors.add(-1);
    result.append(insertions);
    // Example: for top "ab", topWord positions 1 and 2 hold 'a' and 'b'. If 'a' is kept as 'c',
    // 'd' is inserted after it and 'b' is deleted, the word becomes "cd" with ancestors [1, -1],
    // which are later shifted to [0, -1].
    for (int topPos = 1; topPos < topWord.length(); topPos++) {
      Character sub = generateSub(topPos, result, id);
      if (sub != null) {
        ancestors.add(topPos);
        result.append(sub);
        insertions = generateIns(topPos, result, id);
        result.append(insertions);
        for (int i = 0; i < insertions.length(); i++)
          ancestors.add(-1);
      }
    }
    String generated = result.toString().substring(1, result.length());
    int[] convertedAncestors = new int[ancestors.size()];
    for (int i = 0; i < ancestors.size(); i++)
      convertedAncestors[i] = ancestors.get(i) == -1 ? -1 : ancestors.get(i) - 1;
    return new Derivation(convertedAncestors, top, generated);
  }

  private Character generateSub(int topPosition, CharSequence generatedSoFar, CognateId id) {
    int draw = sample(topPosition, generatedSoFar, ChoiceType.SUBDEL, id);
    // An outcome equal to numPhonemes means deletion: nothing is emitted, no insertions follow
    // this position, and the deletion run grows by one.
    if (draw == numPhonemes) {
      cDelLength++;
      return null;
    }
    resetInDelLengths();
    return model.getEncodings().phoneId2Char(draw);
  }

  private CharSequence generateIns(int topPosition, CharSequence generatedSoFar, CognateId id) {
    StringBuilder result = new StringBuilder();
    result.append(generatedSoFar);
    for (int i = 0; i < this.maxInsert; i++) {
      int draw = sample(topPosition, result, ChoiceType.INS, id);
      // In insertion choices numPhonemes means stop; each other draw appends one phoneme, which
      // then becomes the previous character for the next draw.
      if (draw == numPhonemes) break;
      cInsLength++;
      result.append(model.getEncodings().phoneId2Char(draw));
    }
    this.resetInDelLengths();
    String resultString =
        result.subSequence(generatedSoFar.length(), result.length()).toString();
    if (resultString.contains("#")) throw new RuntimeException();
    return resultString;
  }

  private int sample(int topPosition, CharSequence botPrefix, ChoiceType type, CognateId id) {
    if (type != ChoiceType.INS && type != ChoiceType.SUBDEL)
      throw new RuntimeException();
    Encodings enc = model.getEncodings();
    // The context combines the current top phoneme, the last generated phoneme, both run lengths,
    // the top phonemes on either side and the generated phoneme before the last.
    int top = enc.char2PhoneId(topWord.charAt(topPosition));
    int prev = enc.char2PhoneId(botPrefix.charAt(botPrefix.length() - 1));
    HLContext context =
        new HLContext(botLang, enc, type, prev, top);
    FatContext fatContext =
        FatContext.fatContext(context, cInsLength, cDelLength, enc.charAt(topWord,
            topPosition - 1),
            enc.charAt(topWord, topPosition + 1), enc.charAt(botPrefix.toString(),
                botPrefix.length() - 2), id);
    List<HLOutcome> outcomes = new ArrayList<HLOutcome>(model.outcomes(fatContext));
    double[] prs = new double[outcomes.size()];
    for (int i = 0; i < outcomes.size(); i++)
      prs[i] =
          Math.exp(model.logLikelihood(new LabeledInstance<FatContext, HLOutcome>(
              outcomes.get(i), fatContext)));
    return outcomes.get(sampleMultinomial(rand, prs)).outcome;
  }

}
