/*
 * Receives a series of files over one socket channel into a base directory, working with a sender
 * that uses the same message protocol. For each file, doWork runs openFile, syncFile, writeFile
 * and finishFile in that order. A first header names the file and picks the checksum. syncFile
 * then hashes the bytes already on disk so the sender can find where to resume, and a second
 * header brings the size and the resume offset. writeFile appends FileWrite chunks and acks
 * progress. The RandomAccessFile in the file field is shared by every step, and its file pointer
 * marks how far the data on disk is known to match.
 */
package file.transfer;

import app.hashing.HashAndNetUtil;
import app.hashing.WordAdler32;
import app.hashing.XorLongChecksum;
import app.protocol.CopyPause;
import app.protocol.FileAck;
import app.protocol.FileCreate;
import app.protocol.FileWrite;
import app.protocol.Message;
import app.protocol.MessageCodec;
import app.protocol.MessageCodec.TransferStatus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Checksum;

public class FileReceiver extends FileTransferTask {

	private File targetFile;
	private File tempFile;
	private final File baseDir;
	private final SocketChannel channel;

	private RandomAccessFile file;
	/**
	 * First header of each file: its blockSize picks the checksum, and its blockCount is echoed
	 * back so the sender knows how to step back on a mismatch.
	 */
	private volatile FileCreate localHeader;
	/**
	 * Second header of each file, read on the executor while syncFile hashes; its size bounds
	 * writeFile, chunkCount and modified give the resume offset, and type counts the files still
	 * to come.
	 */
	private volatile FileCreate remoteHeader;

	/**
	 * Hashing block of 10,000,000 bytes, the same size the sender reads, so each sync ack lines up
	 * with one of its reads.
	 */
	private byte[] buffer = new byte[10000000];
	/**
	 * Holds one whole FileWrite message: the fixed header, then up to 61440 minus
	 * FileWrite.fixedSize() bytes of data.
	 */
	private ByteBuffer chunkBuffer = ByteBuffer.allocate(61440);
	/**
	 * Time in milliseconds of the last ack; starting at zero makes the first call report at once.
	 */
	private long lastReport;

	public FileReceiver(final File baseDir, final SocketChannel channel) {
		this.baseDir = baseDir;
		this.channel = channel;
	}

	/**
	 * Sends an ack at most every 2000 ms, but always once the pointer reaches the announced size,
	 * since the sender waits for an ack whose offset reaches size. END goes out only for the last
	 * file (type 0 or less); offset and checksum both carry the current position.
	 */
	private void reportProgress() throws IOException {
		boolean ready = lastReport + 2000 < System.currentTimeMillis();
		ready |= file.getFilePointer() >= remoteHeader.size;
		if(!ready) return;
		TransferStatus status = remoteHeader.type <= 0 && file.getFilePointer() >= remoteHeader.size 
				? TransferStatus.END
				: TransferStatus.CONTINUE;
		FileAck ack = new FileAck();
		ack.name = remoteHeader.name;
		ack.hash = remoteHeader.uuid;
		ack.size = remoteHeader.size;
		ack.offset = file.getFilePointer();
		ack.checksum = file.getFilePointer();
		ack.id = status.ordinal();
		MessageCodec.writeMessage(channel, ack);
		setChanged();
		notifyObservers(ack);
		lastReport = System.currentTimeMillis();
	}

	/**
	 * When data went to a temporary file, any existing target is replaced by it; if the target
	 * already existed, tempFile is the same object and nothing is moved.
	 */
	private void finishFile() throws IOException {
		file.close();
		if(targetFile != tempFile) {
			if(targetFile.exists() && !targetFile.delete()) {
				throw new IOException("Can't delete original file.");
			}
			if(!tempFile.renameTo(targetFile)) {
				throw new IOException("Can't rename tmp file.");
			}
		}
	}

	/**
	 * Rejects any path whose canonical form does not start with the canonical base plus a
	 * separator, and a null base means the working directory. The separator stops a sibling such
	 * as /data2 from passing for base /data, and canonicalizing turns /data/../etc/x into /etc/x,
	 * which fails.
	 */
	private File requireInsideBase(File candidate) throws IOException {
		String base = (baseDir == null ? new File("") : baseDir).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if(!candidate.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("File path outside target directory: " + candidate.getPath());
		}
		return candidate;
	}

	/**
	 * name is the relative directory and uuid the file name, so name a/b with uuid f gives
	 * base/a/b/f.
	 */
	private void openFile() throws IOException {
		localHeader = (FileCreate)MessageCodec.readMessage(channel);
		if(HashAndNetUtil.isNullOrEmpty(localHeader.name)) {
			targetFile = new File(baseDir, localHeader.uuid);
		} else {
			targetFile = new File(baseDir, localHeader.name + "/" + localHeader.uuid);
		}
		requireInsideBase(targetFile);
		// An existing target is reopened so it can be resumed; otherwise data goes to .tmp. plus
		// the uuid beside it, which is also checked against the base.
		tempFile = targetFile.exists() 
				? targetFile 
				: requireInsideBase(new File(targetFile.getParentFile(), ".tmp." + localHeader.uuid));
		// Parent directories are only created for new files, since an existing target already has
		// them.
		if(targetFile != tempFile) {
			targetFile.getParentFile().mkdirs();
		}
		file = new RandomAccessFile(tempFile, "rw");
	}

	/**
	 * Needs remoteHeader from syncFile; appends chunks until the pointer reaches the announced
	 * size, and a CopyPause ends the session with an IOException.
	 */
	private void writeFile() throws IOException {
		// chunkCount 1 means the sender resumes at the nonzero offset modified, and any other value
		// at zero. The file is cut there, which also moves the file pointer back to it.
		if(remoteHeader.chunkCount == 1) {
			file.setLength(remoteHeader.modified);
		} else {
			file.setLength(0);
		}
		// A file that is already complete gets no FileWrite, so one final ack is sent here to let
		// the sender stop waiting.
		if(file.getFilePointer() >= remoteHeader.size) {
			reportProgress();
		}
		while(file.getFilePointer() < remoteHeader.size) {
			((Buffer)chunkBuffer).clear();
			Message msg = MessageCodec.readMessageWithBuffer(channel, chunkBuffer);
			if(msg == null) throw new IllegalStateException("null message receieved");
			else if(msg instanceof CopyPause) {
				throw new IOException("paused");
			} else if(msg instanceof FileWrite) {
				FileWrite write = (FileWrite)msg;
				// Each chunk must start exactly at the current position; any gap or overlap after
				// a resume aborts the session.
				if(write.offset != file.getFilePointer()) throw new IllegalStateException("wrong file offset: " + write.offset + " " + file.getFilePointer());
				// The data sits after the fixed FileWrite header inside chunkBuffer, where the
				// sender placed it.
				file.write(chunkBuffer.array(), FileWrite.fixedSize(), write.length);
				reportProgress();
				setChanged();
				notifyObservers(write);
				logger.fine(String.format("recv %s %d / %d", remoteHeader.uuid, write.offset, remoteHeader.size));
			} else throw new IllegalStateException("Illegal message receieved in writeFile: " + msg.getClass());
		}
	}

	/**
	 * Reports what is on disk in FileAck fields: offset is the file length, checksum the position
	 * hashed so far, modified the running checksum, and flags and chunks echo blockCount and
	 * blockSize. For 25,000,000 bytes, acks go out at 10,000,000, 20,000,000 and 25,000,000. An
	 * empty file yields one ack at 0. Hashing stops early once the next header has arrived.
	 */
	private void syncFile() throws IOException, InterruptedException, ExecutionException, TimeoutException {
		int length;
		// The sender picks its algorithm from the echoed chunks field, so both sums agree for
		// equal data.
		Checksum adler = localHeader.blockSize == 0? new XorLongChecksum(): new WordAdler32();
		FileAck ack = new FileAck();
		ack.name = localHeader.name;
		ack.hash = localHeader.uuid;
		ack.size = localHeader.size;
		ack.flags = localHeader.blockCount;
		ack.chunks = localHeader.blockSize;
		ack.offset = file.length();
		ack.id = TransferStatus.CONTINUE.ordinal();

		Future<FileCreate> request = executor.submit(new Callable<FileCreate>() {
			@Override
			public FileCreate call() throws IOException {
				return (FileCreate)MessageCodec.readMessage(channel);
			}
		});

		while(!request.isDone()) {
			length = (int)Math.min(buffer.length, file.length() - file.getFilePointer());
			file.readFully(buffer, 0, length);
			adler.update(buffer, 0, length);
			ack.modified = adler.getValue();
			ack.checksum = file.getFilePointer();
			MessageCodec.writeMessage(channel, ack);
			setChanged();
			notifyObservers(ack);
			logger.fine(String.format("sync %s %d / %d / %d", ack.hash, ack.checksum, ack.offset, ack.size));
			if(file.getFilePointer() == file.length()) break;
		}
		// Waits at most 5 seconds for the second header after hashing ends; a TimeoutException
		// ends the session.
		remoteHeader = request.get(5, TimeUnit.SECONDS);
	}

	@Override
	public void doWork() throws IOException, InterruptedException, ExecutionException, TimeoutException {		
		do {
			openFile();
			syncFile();
			writeFile();
			finishFile();
			// Loop while the sender reports further files pending.
		} while(remoteHeader.type > 0);
	}

	/**
	 * Observers get the failure, or null on success; channel and file are then closed, and close
	 * errors are ignored.
	 */
	@Override
	public void onComplete(Throwable failure) {
		setChanged();
		notifyObservers(failure);
		try {
			if(channel != null) {
				channel.close();
			}
		} catch(IOException e) {
		}
		try {
			if(file != null) {
				file.close();
			}
		} catch(IOException e) {
		}
	}
}
