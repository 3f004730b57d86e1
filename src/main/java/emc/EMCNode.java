package emc;

import comm.Message;

import fig.basic.LogInfo;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import nuts.math.Sampling;
import nuts.util.Counter;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

/**
 * One node of an Entangled Monte Carlo run over M nodes holding K particles together, at most max
 * each. After each generation the nodes learn everyone's weights; from seeds they all share they
 * draw the same number of offspring for every node, and the same plan for where the particles a
 * node cannot keep go (SimulateEMC.scheme). A particle sent to another node travels as its
 * lineage, without its state; the node takes it in before its next generation and rebuilds it by
 * replaying the seeds from the latest ancestor whose state it holds: one it sent away itself, else
 * the initial state.
 */
public class EMCNode<S> {
  /** Particles sent to each node, by sender: the network when the nodes run in one process; launch() passes them over TCP. */
  private static final Map<Integer, Map<Integer, List<EMCParticle<?>>>> network =
      new ConcurrentHashMap<Integer, Map<Integer, List<EMCParticle<?>>>>();

  private final int nodeId, K, M, max, R;
  private final String bootstrapIp;
  private final int bootstrapPort;
  private final LocalGenealogy<S> genealogy;
  /** The initial state, and the particles this node sent to others, by id: the states it rebuilds from. */
  private final EMCParticle<S> initial;
  private final Map<Long, EMCParticle<S>> held = new HashMap<Long, EMCParticle<S>>();
  private final ProcessSchedule schedule;
  /** The same on every node. */
  private final Random global;
  private final Random local;
  private long r = 0;

  public EMCNode(int nodeId, String bootstrapIp, int bootstrapPort, int K, int M, int max, int seed1, int seed2,
      ParticleKernel<S> kernel, boolean transferExperiment, ParticleFilter.ParticleProcessor<S> processor,
      ProcessSchedule schedule) {
    this.nodeId = nodeId;
    this.K = K;
    this.M = M;
    this.max = max;
    this.schedule = schedule;
    this.bootstrapIp = bootstrapIp;
    this.bootstrapPort = bootstrapPort;
    this.R = kernel.nIterationsLeft(kernel.getInitial());
    StochasticMaps maps = new StochasticMaps(R, K, seed1, seed2);
    EMCParticle.maps = maps;
    this.genealogy = new LocalGenealogy<S>(nodeId, K, max, kernel, maps, transferExperiment, processor);
    this.initial = new EMCParticle<S>(nodeId, -1, 0, K, max);
    initial.setSample(kernel.getInitial(), 0);
    this.global = new Random(((long) seed1 << 32) ^ seed2);
    this.local = new Random(seed2 + nodeId);
    network.put(nodeId, new ConcurrentHashMap<Integer, List<EMCParticle<?>>>());
  }

  /**
   * Runs the R generations with the other nodes over TCP: node 0 listens on the bootstrap port, the
   * others connect to it; each generation node 0 gathers every node's weights, then every node's
   * particles sent away, and passes them all to every node.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void launch() {
    ObjectOutputStream[] outs = new ObjectOutputStream[M];
    ObjectInputStream[] ins = new ObjectInputStream[M];
    ServerSocket server = null;
    List<Socket> sockets = new ArrayList<Socket>();
    try {
      if (nodeId == 0) {
        server = new ServerSocket(bootstrapPort);
        for (int i = 1; i < M; i++) {
          Socket socket = server.accept();
          sockets.add(socket);
          ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
          out.flush();
          ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
          int m = in.readInt();
          outs[m] = out;
          ins[m] = in;
        }
        server.close();
      } else {
        Socket socket = null;
        while (socket == null) {
          try {
            socket = new Socket(bootstrapIp, bootstrapPort);
          } catch (ConnectException e) {
            Thread.sleep(100);
          }
        }
        sockets.add(socket);
        outs[0] = new ObjectOutputStream(socket.getOutputStream());
        outs[0].writeInt(nodeId);
        outs[0].flush();
        ins[0] = new ObjectInputStream(socket.getInputStream());
      }
      for (int m = 0; m < M; m++) {
        if (m != nodeId) {
          network.put(m, new ConcurrentHashMap<Integer, List<EMCParticle<?>>>());
        }
      }
      for (int g = 0; g < R; g++) {
        Object[] all = gather(propagate(), outs, ins);
        Message[] msgs = new Message[M];
        for (int m = 0; m < M; m++) {
          msgs[m] = (Message) all[m];
        }
        double[] sums = new double[M];
        normalizeWeights(msgs, sums, K);
        resampleAndAllocate(msgs, sums);
        HashMap<Integer, List<EMCParticle<?>>> sent = new HashMap<Integer, List<EMCParticle<?>>>();
        for (int m = 0; m < M; m++) {
          if (m != nodeId && network.get(m).containsKey(nodeId)) {
            sent.put(m, network.get(m).remove(nodeId));
          }
        }
        all = gather(sent, outs, ins);
        for (int m = 0; m < M; m++) {
          List particles = ((Map<Integer, List>) all[m]).get(nodeId);
          if (m != nodeId && particles != null) {
            network.get(nodeId).put(m, particles);
          }
        }
      }
      for (ObjectOutputStream out : outs) {
        if (out != null) {
          out.close();
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (server != null) {
          server.close();
        }
      } catch (Exception e) {
      }
      for (Socket socket : sockets) {
        try {
          socket.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /** Every node's object, by node. */
  private Object[] gather(Object mine, ObjectOutputStream[] outs, ObjectInputStream[] ins) throws Exception {
    if (nodeId != 0) {
      outs[0].writeObject(mine);
      outs[0].reset();
      outs[0].flush();
      return (Object[]) ins[0].readObject();
    }
    Object[] all = new Object[M];
    all[0] = mine;
    for (int m = 1; m < M; m++) {
      all[m] = ins[m].readObject();
    }
    for (int m = 1; m < M; m++) {
      outs[m].writeObject(all);
      outs[m].reset();
      outs[m].flush();
    }
    return all;
  }

  public static void Loginfo(String message) {
    LogInfo.logs(message);
  }

  /** Takes in the particles sent to this node, moves all its particles (rebuilding those come from others); returns their log weights. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Message propagate() {
    Map<Integer, List<EMCParticle<?>>> inbox = network.get(nodeId);
    for (int from = 0; from < M; from++) {
      List particles = inbox.remove(from);
      if (particles != null) {
        if (from != nodeId) {
          for (Object p : particles) {
            ((EMCParticle<S>) p).link(held, initial);
          }
        }
        genealogy.allocate(particles, r - 1);
      }
    }
    List<Double> weights = genealogy.getCapacity() == max ? new ArrayList<Double>() : genealogy.generateSamples(r);
    if (schedule != null) {
      ProcessScheduleContext context = new ProcessScheduleContext((int) r);
      if (schedule.shouldProcess(context)) {
        genealogy.processParticles();
      }
      schedule.monitor(context);
    }
    return new Message(weights);
  }

  /** Replaces the nodes' log weights by weights summing to K over all nodes; sums[m] gets node m's share. */
  public static void normalizeWeights(Message[] msgs, double[] sums, int K) {
    double maxLog = Double.NEGATIVE_INFINITY;
    for (Message msg : msgs) {
      for (double w : msg.weights) {
        maxLog = Math.max(maxLog, w);
      }
    }
    double total = 0;
    for (int m = 0; m < msgs.length; m++) {
      sums[m] = 0;
      for (int i = 0; i < msgs[m].weights.size(); i++) {
        double w = Math.exp(msgs[m].weights.get(i) - maxLog);
        msgs[m].weights.set(i, w);
        sums[m] += w;
      }
      total += sums[m];
    }
    for (int m = 0; m < msgs.length; m++) {
      for (int i = 0; i < msgs[m].weights.size(); i++) {
        msgs[m].weights.set(i, msgs[m].weights.get(i) * K / total);
      }
      sums[m] *= K / total;
    }
  }

  /** Resamples this node's share of the K offspring and sends away those it cannot keep, without their states. */
  public void resampleAndAllocate(Message[] msgs, double[] sums) {
    List<Double> shares = new ArrayList<Double>();
    for (double sum : sums) {
      shares.add(sum);
    }
    Counter<Integer> n = Sampling.efficientMultinomialSampling(global, shares, K);
    List<EMCParticle<S>> out = genealogy.resample(r, local, msgs[nodeId].weights, sums[nodeId], (int) n.getCount(nodeId));
    int[] destinations = destinations(n);
    Map<Integer, List<EMCParticle<?>>> sent = new HashMap<Integer, List<EMCParticle<?>>>();
    for (int i = 0; i < out.size(); i++) {
      if (!sent.containsKey(destinations[i])) {
        sent.put(destinations[i], new ArrayList<EMCParticle<?>>());
      }
      EMCParticle<S> p = out.get(i);
      p.setNumResampled(1);
      if (destinations[i] != nodeId) {
        held.put(p.getId(), p);
        p = p.withoutState();
      }
      sent.get(destinations[i]).add(p);
    }
    for (int to : sent.keySet()) {
      network.get(to).put(nodeId, sent.get(to));
    }
    r++;
  }

  /** The nodes this node's particles go to; every node works out the whole plan alike. */
  private int[] destinations(Counter<Integer> n) {
    boolean chaos = SimulateEMC.scheme == SimulateEMC.Allocation.Chaos;
    int[] room = new int[M];
    for (int m = 0; m < M; m++) {
      room[m] = chaos ? max : Math.max(max - (int) n.getCount(m), 0);
    }
    int[] mine = null;
    for (int m = 0; m < M; m++) {
      int count = (int) n.getCount(m);
      int[] destinations = new int[chaos ? count : Math.max(count - max, 0)];
      for (int i = 0; i < destinations.length; i++) {
        destinations[i] = pick(room);
        room[destinations[i]]--;
      }
      if (m == nodeId) {
        mine = destinations;
      }
    }
    return mine;
  }

  private int pick(int[] room) {
    List<Integer> open = new ArrayList<Integer>();
    int most = -1;
    for (int m = 0; m < M; m++) {
      if (room[m] > 0) {
        open.add(m);
        if (most < 0 || room[m] > room[most]) {
          most = m;
        }
      }
    }
    if (open.isEmpty()) {
      throw new IllegalStateException("The " + M + " nodes hold fewer than " + K + " particles");
    }
    if (SimulateEMC.scheme == SimulateEMC.Allocation.MostAvailable) {
      return most;
    }
    if (SimulateEMC.scheme == SimulateEMC.Allocation.Random || SimulateEMC.scheme == SimulateEMC.Allocation.Chaos) {
      return open.get(global.nextInt(open.size()));
    }
    return open.get(0);
  }
}
