/*
 * Runs sum-product on a forest by scheduling each directed edge's message once the messages it
 * waits on exist. init() validates the topology and resets the schedule and the message store. The
 * first query drains the BlockingPriorities queue: each popped edge's message comes from the
 * source's unary, the incoming messages chosen by distinctIncoming and the edge's binary factor,
 * and storing it unblocks outgoing edges. Later queries read the stored messages.
 */
package galvavia.algo;

import galvavia.factor.BinaryFactor;
import galvavia.factor.FactorGraph;
import galvavia.factor.FactorUtils;
import galvavia.factor.UnaryFactor;

import fig.basic.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.math.Graphs;
import nuts.util.CollUtils;

/**
 * Sum-product message passing on factor graphs whose topology is a forest.
 *
 * init() needs to be called every time anything in the model is changed.
 */
public class FactorGraphSumProduct<N> implements FactorGraphInferenceAlgorithm<N> {

  private FactorGraph<N> factorGraph = null;
  private BlockingPriorities<Pair<N,N>> priorities = null;
  private Map<Pair<N,N>, UnaryFactor> producedMessages = null;

  /**
   * returns null if that message has not been produced
   */
  public UnaryFactor getMessage(N source, N dest) {
    ensureMessagesComputed();
    return producedMessages.get(Pair.makePair(source, dest));
  }

  @Override
  public void init(FactorGraph<N> factorGraph) {
    // Non-forests throw before any field is assigned, so a previous setup stays intact.
    if (!Graphs.isForest(factorGraph.getTopology())) throw new RuntimeException("Only supports forests");
    computed = false;
    this.factorGraph = factorGraph;
    priorities = BlockingPriorities.initPriorities(factorGraph.getTopology());
    producedMessages = new HashMap<Pair<N,N>,UnaryFactor>();
  }

  public boolean initialized() {
    return (factorGraph != null);
  }

  @Override
  public UnaryFactor moment(N node) {
    ensureMessagesComputed();
    UnaryFactor modelFactor = factorGraph.getUnary(node);
    return FactorUtils.multiply(
        modelFactor, FactorUtils.allIncoming(factorGraph, node, producedMessages));
  }

  @Override
  public double logZ() {
    // Sums, over connected components, the log norm of one arbitrary node's moment, so independent
    // components add their log normalizers.
    Set<Set<N>> ccs = Graphs.connectedComponents(factorGraph.getTopology());
    double sum = 0;
    for (Set<N> cc : ccs)
      sum += moment(CollUtils.pick(cc)).logNorm();
    return sum;
  }

  private boolean computed;
  private void ensureMessagesComputed() {
    if (!initialized()) throw new RuntimeException("Need to first call init()");
    // Messages are computed at most once per init(); model changes are not seen until init() is
    // called again.
    if (computed)
      return;

    _computeMessagesSerially();
  }
  
  private void _computeMessagesSerially() {
    // process unblocked messages until none are left
    while (!priorities.isBlocked()) {
      Pair<N,N> messageJob = popMessageJob();
      UnaryFactor factor = computeMessage(messageJob);
      updateMessageJobs(messageJob, factor);
    }

    computed = true;
  }

  private UnaryFactor computeMessage(Pair<N,N> messageJob) {
    N source = messageJob.getFirst();
    N destination = messageJob.getSecond();

    UnaryFactor modelFactor = factorGraph.getUnary(source);
    BinaryFactor binary = factorGraph.getBinary(source, destination);
    List<UnaryFactor> incomingFactors =
      FactorUtils.distinctIncoming(
        factorGraph, messageJob, producedMessages);
    // The source's own unary joins the incoming messages before the binary factor marginalizes
    // them into the new message.
    incomingFactors.add(modelFactor);
    FactorUtils.multiplyIfNeeded(incomingFactors, binary);
    UnaryFactor newFactor = binary.marginalize(incomingFactors);

    return newFactor;
  }

  private Pair<N, N> popMessageJob() {
    return priorities.popUnblocked();
  }

  // record the new message and unblock the outgoing messages that depend on it
  private void updateMessageJobs(Pair<N,N> edge, UnaryFactor factor) {
    producedMessages.put(edge, factor);
    // Each edge from distinctOutgoing loses one block, so an edge becomes poppable once every
    // message it waits on has been stored.
    for (Pair<N,N> distinctOutgoingEdge : FactorUtils.distinctOutgoing(factorGraph, edge)) {
      priorities.removeBlock(distinctOutgoingEdge);
    }
  }
  
  public FactorGraph<N> getFactorGraph() {
    return factorGraph;
  }

  public UnaryFactor distinctIncomingProduct(N source, N dest) {
    ensureMessagesComputed();
    // Forces message computation, then multiplies the source's unary by the messages
    // distinctIncoming picks for the pair (source, dest).
    return FactorUtils.multiply(factorGraph.getUnary(source), FactorUtils.distinctIncoming(factorGraph, Pair.makePair(source, dest), producedMessages));
  }
}
