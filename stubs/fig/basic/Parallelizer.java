// Replacement for outside code (fig library): processes items on up to nThreads threads at once and waits for all of them.
package fig.basic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Parallelizer<T> {
  public interface Processor<T> {
    void process(T item, int index, int total, boolean verbose);
  }

  private final int nThreads;

  public Parallelizer(int nThreads) {
    this.nThreads = Math.max(1, nThreads);
  }

  public void setPrimaryThread() { }

  public void process(Iterable<? extends T> items, final Processor<T> processor) {
    final List<T> list = new ArrayList<T>();
    for (T item : items) list.add(item);
    ExecutorService pool = Executors.newFixedThreadPool(Math.min(nThreads, Math.max(1, list.size())));
    try {
      List<Future<?>> futures = new ArrayList<Future<?>>();
      for (int i = 0; i < list.size(); i++) {
        final int index = i;
        futures.add(pool.submit(() -> processor.process(list.get(index), index, list.size(), index == 0)));
      }
      for (Future<?> f : futures) f.get();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    } finally {
      pool.shutdownNow();
    }
  }
}
