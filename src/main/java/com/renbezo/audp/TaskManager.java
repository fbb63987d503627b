/*
 * Runs the transfer side of the app: each inbound socket handed to handle yields one message that
 * starts a send or ticket task, while the app queues its own tasks through newTask. Every task is
 * wrapped in a TaskFuture and kept in tasks by id until it completes. Tasks report through
 * onProgress, onStatus and onFailure into handleTaskEvent, which throttles, retries and forwards
 * to the environment. A separate echo loop keeps the session alive and decides whether data counts
 * as connected. setContext must run before start, since start reads the logger and uuid from the
 * shared TaskConfig.
 */
package com.renbezo.audp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import app.hashing.HashAndNetUtil;
import app.lifecycle.Stoppable;
import app.protocol.CopyRequest;
import app.protocol.Message;
import app.protocol.MessageCodec;
import app.protocol.TicketRequest;
import app.punch.VirtualChannel;
import net.ellazo.client.ApiBase;
import com.renbezo.audp.helpers.AudpAcceptor;
import com.renbezo.audp.helpers.AudpEnvironment;
import com.renbezo.audp.helpers.ChannelHandler;
import com.renbezo.audp.tasks.AudpTask;
import com.renbezo.audp.tasks.SessionTask;
import com.renbezo.audp.tasks.TicketResponder;
import com.renbezo.audp.tasks.TicketSender;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class TaskManager implements ChannelHandler, AudpTask.TaskListener {
	private final String name;
	private final int port;
	private final AudpEnvironment listener;

	/**
	 * Runs only the acceptor started in start.
	 */
	private ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Single thread for the session echo, so echoer never runs twice at once.
	 */
	private ScheduledExecutorService echoExecutor = Executors.newSingleThreadScheduledExecutor();
	private final Logger logger;
	/**
	 * Live tasks by id. isIdle is just this map being empty, so its contents drive both the idle
	 * status and the echo loop's rescheduling.
	 */
	private Map<Integer, TaskFuture> tasks = new ConcurrentHashMap<Integer, TaskFuture>();
	/**
	 * Shared with every task through init; setContext fills in its fields.
	 */
	private AudpTask.TaskConfig context = new AudpTask.TaskConfig();
	private AudpAcceptor server;
	/**
	 * Background tasks and their retries run here, one at a time.
	 */
	private ScheduledExecutorService delayedExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Foreground tasks run here, one at a time and apart from background work; setContext and
	 * setDataConnected also queue their echo setup here.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Time of the last forced echo, which echo uses to skip another forced one within 29 seconds.
	 */
	private long lastEchoTime;
	/** Incoming requests get ids of their own, below 0: the app's own requests count up above 100. */
	private final AtomicInteger incomingId = new AtomicInteger();
	/**
	 * Run only by echoTask. Its login state feeds isDataConnected, and handleTaskEvent sends its
	 * events to notifyStatus rather than listener.log.
	 */
	private SessionTask echoer = new SessionTask();
	/**
	 * Set by setDataConnected; on its own it is not enough for isDataConnected.
	 */
	private boolean dataConnected;

	/**
	 * Hands tasks a channel per peer id and remembers which peer each handed-out channel belongs
	 * to, so close can shut every one of them.
	 */
	private class ChannelPool implements AudpTask.SocketConnector {
		Map<SocketChannel, String> peerOf = new ConcurrentHashMap<SocketChannel, String>();

		@Override
		public SocketChannel connect(String id, InetSocketAddress addr, boolean requireLocal) throws Throwable {
			// Removing takes the cached channel out, so two callers for the same id never get the
			// same cached channel; a closed or missing one is replaced by a fresh one.
			SocketChannel channel = cached.remove(id);
		
			if (channel == null || !channel.isConnected()) {
				channel = openChannel(id, addr, requireLocal);
			}
			peerOf.put(channel, id);
			return channel;
		}
		
		Stoppable stoppable;
		
		@Override
		public SocketChannel openChannel(String id, InetSocketAddress addr, boolean requireLocal) throws Throwable {
			if (addr != null && addr.getAddress().isSiteLocalAddress()) {
				return SocketChannel.open(addr);
			}
			
			if (requireLocal) {
				throw new Throwable("peer is not on local wifi");
			}

			return VirtualChannel.open(id);
		}

		Map<String, SocketChannel> cached = new ConcurrentHashMap<String, SocketChannel>();
		
		@Override
		public void close() {
			if (stoppable != null) {
				stoppable.stop();
			}
			
			// Both maps are copied and cleared before any channel is closed, and close errors are
			// ignored so one bad channel does not stop the rest.
			SocketChannel[] open = cached.values().toArray(new SocketChannel[0]);
			cached.clear();
			SocketChannel[] working = peerOf.keySet().toArray(new SocketChannel[0]);
			peerOf.clear();

			for (SocketChannel c : open) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}

			for (SocketChannel c : working) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void release(SocketChannel channel) {
			if (channel == null) {
				return;
			}

			// The peer mapping is dropped before closing, so a later close of the pool won't try
			// this channel again; an IOException from close is ignored.
			peerOf.remove(channel);
			
			try {
				channel.close();
			} catch (IOException e) {
			}
		}
	}

	private final AudpTask.SocketConnector channelPool = new ChannelPool();
	
	/**
	 * Runs one AudpTask on an executor and carries the id, name and last published message that
	 * handleTaskEvent uses; the task hands it back through getCompletion after init.
	 */
	private class TaskFuture extends FutureTask<Object> {
		public final int id;
		public final AudpTask task;
		public final String taskName;
		public final boolean background;
		public long lastUpdate;
		public String lastMessage;
		/**
		 * A cancel is kept in this flag, so isCancelled stays true even when super.cancel returns
		 * false because the task has already finished.
		 */
		private boolean cancelled;

		public TaskFuture(AudpTask task, int id, boolean background, String taskName) {
			super(task, null);

			this.task = task;
			this.id = id;
			this.background = background;
			this.taskName = taskName;
		}

		/**
		 * Returns null for foreground or cancelled tasks, or when the task offers no next attempt.
		 * Otherwise the retry keeps the same id, so the listener sees one task.
		 */
		public TaskFuture createRetry() {
			if (!background || isCancelled()) {
				return null;
			}

			AudpTask next = task.nextAttempt();

			if (next == null) {
				return null;
			}

			return new TaskFuture(next, id, background, taskName);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// The flag is set before task.cancel, so if that makes the task fail, handleTaskEvent
			// reports Cancelled instead of retrying.
			cancelled = true;
			task.cancel();
			return super.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}
	}

	public TaskManager(String name, int port, AudpEnvironment listener, Logger logger) {
		this.listener = listener;
		this.logger = logger;

		this.name = name;
		this.port = port;
	}

	/**
	 * Single sink for all task events. SessionTask events only refresh lastError and the status;
	 * every other task publishes through listener.log.
	 */
	private void handleTaskEvent(AudpTask task, long progress, long max, String label, Throwable error, boolean complete, Object extra) {
		logger.fine(String.format("handleTaskEvent task:%s msg:%s progress:%s max:%s done:%s throw:%s extra:%s", task, label, progress, max, complete, error, extra));

		if (error != null) {
			logger.throwing("TaskManager", "handleTaskEvent", error);
		}

		if (task instanceof SessionTask) {
			listener.notifyStatus(isIdle(), isDataConnected(), lastError = (error == null ? null : error.getMessage()));
		}
		else {
			// The future that init gave the task.
			TaskFuture future = (TaskFuture)task.getCompletion();

			if (complete) {
				// Removed before any retry is built; scheduleDelayed puts the same id back.
				tasks.remove(future.id);
			}

			// the same message is published at most once per second unless the task is done
			if (complete || label == null 
					|| !label.equals(future.lastMessage) 
					|| future.lastUpdate + 1000 <= System.currentTimeMillis()) {

				// Example: label Copying published at 0 ms; the same label at 400 ms is dropped
				// and at 1000 ms goes out. A new label, a null label or a finish always goes out.
				future.lastUpdate = System.currentTimeMillis();
				future.lastMessage = label;

				if (complete) {
					if (error != null) {
						TaskFuture next = future.createRetry();
	
						if (next != null) {
							logger.fine("retry: " + next.taskName);
							// A failed background task with a next attempt is reported as still
							// running and rescheduled after 1.5 seconds.
							complete = false;
							next.task.init(context, next);
							scheduleDelayed(next, 1500);
						}
						else if (future.isCancelled()) {
							error = new Throwable("Cancelled", error);
							label = "Cancelled";
						}
					}
				}
	
				logger.fine(String.format("publishProgress name:%s msg:%s progress:%s max:%s done:%s throw:%s " +
						"extra:%s background:%s", future.taskName, label, progress, max, complete, error, extra,
						future.background));

				listener.log(future.id, future.background, future.taskName, label, progress, max, complete, error, extra);

				// Tells the environment once the last task is gone.
				if (isIdle()) {
					listener.notifyStatus(true, isDataConnected(), lastError);
				}
			}
		}
	}

	private void handleCopyRequest(SocketChannel channel, CopyRequest request) {
		logger.entering("TaskManager", "handleCopyRequest");
		// Inbound copies run as background tasks, so they get the 500 ms start delay and retries;
		// from here on the task owns the channel.
		newTask(incomingId.decrementAndGet(), true, "Send Files", new TicketSender(channel, request));
	}

	private void handleTicketRequest(final SocketChannel channel, TicketRequest request) {
		logger.entering("TaskManager", "handleTicketRequest");
		// Foreground, so a failure is never retried.
		newTask(incomingId.decrementAndGet(), false, "Ticket Send Request", new TicketResponder(channel, request));
	}

	public void shutdown() {
		// Channels are closed before the executors are interrupted and the acceptor is stopped.
		channelPool.close();
		executor.shutdownNow();
		delayedExecutor.shutdownNow();
		if (server != null) {
			server.stop();
		}
		worker.shutdownNow();
		echoExecutor.shutdownNow();
	}

	public void cancel(int id) {
		logger.entering("TaskManager", "cancel");

		// An id of 0 cancels every task.
		if (id == 0) {
			for (TaskFuture t : tasks.values()) {
				t.cancel(true);
			}
			tasks.clear();
		}
		else {
			TaskFuture t = tasks.remove(id);
			if (t != null) {
				t.cancel(true);
			}
		}
	}

	/**
	 * init comes before scheduling so the task can report back as soon as it runs.
	 */
	public void newTask(int id, boolean background, String taskName, AudpTask task) {
		logger.entering("TaskManager", "newTask", taskName);
		TaskFuture future = new TaskFuture(task, id, background, taskName);
		task.init(context, future);
		schedule(future);
	}

	public void schedule(TaskFuture future) {
		tasks.put(future.id, future);
		if (future.background) {
			// Background tasks start after 500 ms; foreground ones run as soon as the executor is
			// free.
			delayedExecutor.schedule(future, 500, TimeUnit.MILLISECONDS);
		}
		else {
			executor.execute(future);
		}
	}

	public void scheduleDelayed(TaskFuture future, long delayMillis) {
		tasks.put(future.id, future);
		if (future.background) {
			delayedExecutor.schedule(future, delayMillis, TimeUnit.MILLISECONDS);
		}
		else {
			executor.schedule(future, delayMillis, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void onProgress(AudpTask task, long progress, long max, String status) {
		handleTaskEvent(task, progress, max, status, null, false, null);
	}

	@Override
	public void onStatus(AudpTask task, String status) {
		handleTaskEvent(task, -1, -1, status, null, false, null);
	}

	@Override
	public void onFailure(AudpTask task, String status, Throwable error, Object extra) {
		handleTaskEvent(task, -1, -1, status, error, true, extra);
	}

	public void setContext(String uuid, String regId, String username, String key, final String computerName, final Long lastSessionId) {
		logger.entering("TaskManager", "setContext");

		ApiBase.setBaseHost(name);

		// Later calls overwrite the same TaskConfig object in place.
		this.context.context = listener.getContext();
		this.context.listener = this;
		this.context.connector = channelPool;
		this.context.logger = this.logger;
		this.context.uuid = uuid;
		this.context.regId = regId;
		this.context.username = username;
		this.context.key = key;
		this.context.computerName = computerName;

		// The session task gets no future, since handleTaskEvent handles its events apart from
		// other tasks.
		echoer.init(context, null);

		// With a data link already up, a forced echo carrying the saved session id is queued.
		if (dataConnected) {
			executor.execute(new Runnable() {
				public void run() {
					echo(true, lastSessionId);
				}
			});
		}

		logger.exiting("TaskManager", "setContext");
	}

	@Override
	public void handle(SocketChannel channel) {
		try {
			// Exactly one message is read per channel; anything other than the two requests, or a
			// read error, closes the channel.
			Message message = MessageCodec.readMessage(channel);
			if (message instanceof CopyRequest) {
				handleCopyRequest(channel, (CopyRequest) message);
			}
			else if (message instanceof TicketRequest) {
				handleTicketRequest(channel, (TicketRequest) message);
			}
			else {
				logger.fine("Unknown message " + message);
				channelPool.release(channel);
			}
		}
		catch (IOException e) {
			logger.throwing("TaskManager", "handleChannel", e);
			channelPool.release(channel);
		}
	}

	public void setDataConnected(boolean dataConnected) {
		this.dataConnected = dataConnected;

		// On connect, the Wi-Fi address is looked up on executor and stored in context.internalIp,
		// and then a forced echo is sent; a lookup error is only logged and the echo still
		// happens.
		if (this.dataConnected) {
			executor.execute(new Runnable() {
				public void run() {
					try {
						HashAndNetUtil.findLocalAddress(null).getHostAddress();
						((ConnectivityManager)context.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	
						WifiManager wifiManager = (WifiManager)context.context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo connectionInfo = wifiManager.getConnectionInfo();
	
						int ipAddress = connectionInfo.getIpAddress();
						// formatIpAddress turns the int address into dotted form.
						context.internalIp = Formatter.formatIpAddress(ipAddress);
						logger.fine("t.internalIp:" + context.internalIp);
					}
					catch (Exception e) {
						logger.throwing("TaskManager", "setDataConnected", e);
					}

					echo(true, null);
				}
			});
		}
		else {
			// On disconnect the status goes out at once with data not connected.
			listener.notifyStatus(isIdle(), isDataConnected(), lastError);
		}
	}

	/**
	 * Runs the session once and, while any task is in tasks, again every 29 seconds; when idle,
	 * the loop stops until echo or start queues it.
	 */
	private Runnable echoTask = new Runnable() {
		public void run() {
			echoer.run();
			if (!isIdle()) {
				echoExecutor.schedule(this, 29 * 1000, TimeUnit.MILLISECONDS);
			}
		}
	};

	/**
	 * A forced echo within 29 seconds of the last one while connected only resends the status: 10
	 * s after, it is skipped; 30 s after, it runs. A non-forced call queues a run without touching
	 * the time.
	 */
	public synchronized void echo(boolean force, Long sessionId) {
		logger.entering("TaskManager", "echo");

		// No echo while the username is null or empty.
		if (HashAndNetUtil.isNullOrEmpty(context.username)) {
			return;
		}

		if (force) {
			if (isDataConnected() && (lastEchoTime + 29 * 1000 > System.currentTimeMillis())) {
				listener.notifyStatus(isIdle(), true, lastError); // the last echo still holds
				return;
			}

			echoer.setSessionId(sessionId);
			lastEchoTime = System.currentTimeMillis();
		}

		echoExecutor.execute(echoTask);
	}

	private String lastError;
	
	public String getError() {
		return lastError;
	}

	public boolean isIdle() {
		// Idle means no task in tasks, including retries waiting to run.
		return tasks.isEmpty();
	}

	public boolean isDataConnected() {
		// Needs both the link flag and a logged-in session.
		return dataConnected && echoer.isLoggedIn();
	}

	public void start() {
		try {
			AudpAcceptor.LOG = context.logger;
			// Uses the uuid set by setContext and passes this manager as the channel handler. An
			// IOException here is only logged, leaving server null.
			server = new AudpAcceptor(name, port, context.uuid, 50000, this);
			worker.execute(server);
			echoExecutor.execute(echoTask);
			Thread.yield();
		}
		catch (IOException e) {
			logger.throwing("TaskManager", "start", e);
		}
	}
}
