package file.transfer;

import java.io.IOException;
import java.util.Observable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Base for transfer sessions that share one executor and report their
 * progress to observers.
 */
public abstract class FileTransferTask extends Observable implements Runnable {

	protected boolean cancelled;
	protected Throwable failure;

	public static class CancelledException extends RuntimeException {
	}

	private static final Throwable cancel = new Throwable("cancel");
	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static Logger logger = Logger.getLogger("com.renbezo");

	/**
	 * Observable drops notifications unless setChanged was called first, so this override makes
	 * every notifyObservers call reach observers.
	 */
	@Override
	public void notifyObservers(Object o) {
		setChanged();
		super.notifyObservers(o);
	}

	@Override
	public void run() {
		try {
			doWork();
		} catch (Throwable e) {
			Throwable error = e;
			try {
				// A throwable arriving after cancellation is replaced by CancelledException, and
				// only failures that are not cancellations get logged.
				if(cancelled) {
					error = new CancelledException();
				} else {
					logger.throwing(getClass().getName(), "run", error);
				}
				failure = error;
			} catch (Throwable t) {
				onComplete(failure);
				throw t;
			}
		}
		// Reached after success as well; failure stays null here unless something set it.
		onComplete(failure);
	}

	/**
	 * Called by {@link #run()} to do work on the same thread.
	 */
	protected abstract void doWork() throws IOException, InterruptedException, ExecutionException, TimeoutException;

	/**
	 * Called by {@link #run()} when the operation is completed or has failed or
	 * been cancelled.
	 * 
	 * @param failure the exception that failed the operation.
	 */
	protected abstract void onComplete(Throwable failure);

}
