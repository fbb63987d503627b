/*
 * Base for the runnable tasks: init supplies the shared TaskConfig and a completion callback
 * before run, and subclasses report through the TaskListener in that config. A subclass that sets
 * a TaskFactory lets nextAttempt build a retry.
 */
package com.renbezo.audp.tasks;

import android.content.Context;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

public abstract class AudpTask implements Runnable{
  protected TaskConfig environment;
  protected TaskFactory factory;
  protected int attempt;
  protected Runnable completion;
  public void init(TaskConfig environment, Runnable completion) {
    this.environment = environment;
    this.completion = completion;
  }

  public Runnable getCompletion() {
    return completion;
  }

  public final AudpTask nextAttempt(){
    // Retries stop once attempt exceeds 3: attempt 3 yields create(4) and attempt 4 yields null,
    // so a chain starting at 0 runs at most five times. The factory itself may also return null.
    return (factory == null || attempt > 3) ? null : factory.create(attempt + 1);
  }
  public static class TaskConfig {
    public Context context;
    public String key;
    /**
     * Starts empty rather than null, since TicketResponder.resolveAddress calls equals on it.
     */
    public String internalIp="";
    public TaskListener listener;
    public SocketConnector connector;
    public String uuid;

    public String username;
    public String regId;
    public String computerName;
    public Logger logger;
  }
  public abstract void cancel();

  public interface TaskListener {
    void onStatus(AudpTask task, String status);

    void onProgress(AudpTask task, long done, long total, String status);

    void onFailure(AudpTask task, String message, Throwable th, Object result);
    
  }
  public interface SocketConnector {
    SocketChannel connect(String toAdress, InetSocketAddress sockAddr, boolean service)throws Throwable ;

    void close();
    SocketChannel openChannel(String toAdress, InetSocketAddress sockAddr, boolean service)throws Throwable;
    void release(SocketChannel channel);
  }

  public interface TaskFactory {
    AudpTask create(int attempt);
  }
}
