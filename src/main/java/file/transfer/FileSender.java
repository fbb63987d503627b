/*
 * Sends every readable, non-hidden file under a root over one socket channel to a matching
 * receiver, resuming files the receiver already partly holds. doWork first collects the files and
 * announces their count and total size. Then, for each file, it opens it, runs negotiateResume and
 * sendFileData on that same open file, and closes it. negotiateResume leaves the file pointer
 * where the receiver's data stops matching. sendFileData sends from that point in chunks, reading
 * acks on the shared executor.
 */
package file.transfer;

import app.hashing.WordAdler32;
import app.hashing.XorLongChecksum;
import app.protocol.CopyResponse;
import app.protocol.FileAck;
import app.protocol.FileCreate;
import app.protocol.FileWrite;
import app.protocol.MessageCodec;
import app.protocol.MessageCodec.TransferStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Checksum;

public class FileSender extends FileTransferTask {

	/**
	 * Sum of the lengths of all collected files, sent in the summary.
	 */
	private long totalBytes;
	/**
	 * Running count of data bytes written across all files.
	 */
	private long bytesSent;
	/**
	 * Source of the current transfer; its file pointer carries the resume offset from
	 * negotiateResume into sendFileData.
	 */
	private RandomAccessFile sourceFile;
	/**
	 * Files still to send, filled by collectFiles and drained by doWork.
	 */
	private Queue<File> pendingFiles = new LinkedList<>();

	/**
	 * Hashing block of 10,000,000 bytes, the same size the receiver hashes, so each read lines up
	 * with one of its acks.
	 */
	private byte[] buffer = new byte[10000000];
	private final File rootDir;
	private final String rootName;
	private final SocketChannel channel;
	/**
	 * Holds one outgoing FileWrite message: data is read in after FileWrite.fixedSize() bytes and
	 * the header is written in front of it.
	 */
	private ByteBuffer chunkBuffer = ByteBuffer.allocate(61440);

	public FileSender(final File rootDir, final SocketChannel channel, String rootName) {
		this.rootDir = rootDir;
		this.channel = channel;
		this.rootName = rootName;
	}

	/**
	 * Resolves the path of a directory relative to the given root directory.
	 * 
	 * The file path will be joined with forward slashes and will never have 
	 * a leading slash.
	 * 
	 * @return resolved path or empty string if the directory is the rootDir
	 */
	private String relativePath(File file, File rootDir) {
		// When the root is a single file, paths are taken from its parent.
		if(rootDir.isFile()) {
			rootDir = rootDir.getParentFile();
		}
		if(rootDir.equals(file)) {
			return "";
		}
		StringBuilder path = new StringBuilder();
		// Walks up from file, prepending each name, until it reaches rootDir, so file must lie
		// under rootDir. For root /r and file /r/a/b this builds /b, then /a/b, and returns a/b.
		while(!rootDir.equals(file)) {
			path.insert(0, "/" + file.getName());
			file = file.getParentFile();
		}
		return path.substring(1);
	}

	private void closeFile(File item) throws IOException {
		sourceFile.close();
	}

	/**
	 * Reads one FileAck on the shared executor so the caller can keep writing while the reply is
	 * pending.
	 */
	private Future<FileAck> requestAck() {
		return executor.submit(new Callable<FileAck>() {
			@Override
			public FileAck call() throws IOException {
				return (FileAck)MessageCodec.readMessage(channel);
			}
		});
	}

	// Initializer methods

	private void collectFiles(File searchDir) {
		// Only readable, non-hidden regular files are queued; directories are entered even when
		// hidden, and a null listing from listFiles is skipped.
		if(searchDir.isFile() && !searchDir.isHidden() && searchDir.canRead()) {
			pendingFiles.add(searchDir);
			totalBytes += searchDir.length();
		} else if(searchDir.isDirectory()) {
			File[] subs = searchDir.listFiles();
			if(subs == null) {
				return;
			}
			for(File sub: subs) {
				collectFiles(sub);
			}
		}
	}

	/**
	 * Announces the file count and total bytes before any file is sent.
	 */
	private void sendSummary() throws IOException {
		CopyResponse response = new CopyResponse();
		response.id = TransferStatus.CONTINUE.ordinal();
		response.code = pendingFiles.size();
		response.position = totalBytes;
		MessageCodec.writeMessage(channel, response);
	}


	// Transfer cycle

	private void openSource(final File sourceFile) throws FileNotFoundException {
		this.sourceFile = new RandomAccessFile(sourceFile, "r");
	}

	/**
	 * Sends the second header, then the data from where negotiateResume left the pointer.
	 * chunkCount 1 with modified as the offset tells the receiver to keep its first bytes. A
	 * resume at 10,000,000 makes it truncate to that length, and write.offset starts there as
	 * well, which passes its offset check.
	 */
	private void sendFileData(final File sourceFile) throws IOException, InterruptedException, ExecutionException, TimeoutException {
		FileCreate sourceHeader = new FileCreate();
		sourceHeader.path = rootName;
		sourceHeader.uuid = sourceFile.getName();
		sourceHeader.name = relativePath(sourceFile.getParentFile(), rootDir);
		// Already polled, so this counts the files after this one; 0 marks the last.
		sourceHeader.type = pendingFiles.size();
		sourceHeader.size = sourceFile.length();
		sourceHeader.chunkCount = this.sourceFile.getFilePointer() > 0?1:0;
		sourceHeader.modified = this.sourceFile.getFilePointer();
		sourceHeader.blockCount = 0;
		sourceHeader.chunkSize = 0;
		MessageCodec.writeMessage(channel, sourceHeader);

		// The first ack read starts before any data goes out, so replies are picked up while
		// writing.
		Future<FileAck> ackRequest = requestAck();

		FileWrite write = new FileWrite();
		write.offset = this.sourceFile.getFilePointer();

		FileAck fileAck = null;

		while(write.offset < sourceHeader.size) {
			((Buffer)chunkBuffer).clear();
			// A chunk fills the room after the fixed header, or takes only the remaining bytes at
			// the tail of the file.
			int chunkLength = (int)Math.min(chunkBuffer.capacity() - FileWrite.fixedSize(), sourceHeader.size - this.sourceFile.getFilePointer());
			this.sourceFile.readFully(chunkBuffer.array(), FileWrite.fixedSize(), chunkLength);
			write.length = chunkLength;
			write.write(chunkBuffer);
			MessageCodec.writeFully(channel, chunkBuffer);
			write.offset += chunkLength;
			bytesSent += chunkLength;
			setChanged();
			notifyObservers(write);
			logger.fine(String.format("CopySendSession send %s %d / %d", sourceHeader.uuid, write.offset, sourceHeader.size));
			// Poll ack requests once received here
			if(ackRequest.isDone()) {
				fileAck = ackRequest.get();
				logger.fine(String.format("CopySendSession ack %s %d / %d", fileAck.id, fileAck.offset, fileAck.size));
				// Any status other than END or CONTINUE aborts, with the ack's resolved path as
				// the message.
				if(fileAck.id != TransferStatus.END.ordinal() && fileAck.id != TransferStatus.CONTINUE.ordinal()) {
					throw new IOException(fileAck.resolvePath());
				}
				// Another ack is awaited only while the receiver reports less than the full size;
				// null means the final ack has arrived.
				ackRequest = fileAck.offset < fileAck.size ? requestAck(): null;
			}
		}

		// Once all data is sent, the remaining acks are awaited for 2 seconds each until one shows
		// the whole file received; a timeout fails the session.
		while(ackRequest != null) {
			fileAck = ackRequest.get(2, TimeUnit.SECONDS);
			logger.fine(String.format("CopySendSession ack %s %d / %d", fileAck.id, fileAck.offset, fileAck.size));
			if(fileAck.id != TransferStatus.END.ordinal() && fileAck.id != TransferStatus.CONTINUE.ordinal()) {
				throw new IOException(fileAck.resolvePath());
			}
			ackRequest= fileAck.offset < fileAck.size ? requestAck(): null;
		}
		setChanged();
		notifyObservers(fileAck);
	}

	/**
	 * Compares the receiver's running checksums against the same blocks of the local file.
	 * blockSize 1 makes the receiver use WordAdler32, and blockCount 1 comes back as flags, so a
	 * mismatch steps back one block instead of to zero. For example, if the receiver holds
	 * 25,000,000 bytes and the second block differs, the pointer reaches 20,000,000, steps back to
	 * 10,000,000, and sending resumes there.
	 */
	private void negotiateResume(final File sourceFile) throws IOException {
		FileCreate sourceHeader = new FileCreate();
		sourceHeader.path = rootName;
		sourceHeader.hash = null;
		sourceHeader.uuid = sourceFile.getName();
		sourceHeader.name = relativePath(sourceFile.getParentFile(), rootDir);
		sourceHeader.type = pendingFiles.size();
		sourceHeader.size = sourceFile.length();
		sourceHeader.chunkCount = 0;
		sourceHeader.chunkSize = 1;
		sourceHeader.blockCount = 1;
		sourceHeader.blockSize = 1;
		MessageCodec.writeMessage(channel, sourceHeader);
		FileAck destination;
		int bytesRead;
		boolean sync = true;
		Checksum adler = null;
		while(sync) {
			destination = (FileAck)MessageCodec.readMessage(channel);
			logger.fine(String.format("CopySendSession sync %s %d / %d / %d", destination.hash, destination.checksum, destination.offset, destination.size));
			if(destination.id != TransferStatus.CONTINUE.ordinal()) {
				throw new IOException(destination.resolvePath());
			}
			// Reads up to one block but never past the receiver's length; when the receiver has
			// nothing this is 0, sync stays true, and the check below ends the loop at offset 0.
			bytesRead = (int)Math.min(buffer.length, destination.offset - this.sourceFile.getFilePointer());
			if(bytesRead > 0) {
				if(adler == null) {
					// Created on the first block from the echoed blockSize in chunks, so both
					// sides use the same algorithm.
					adler = destination.chunks == 0? new XorLongChecksum(): new WordAdler32();
				}
				this.sourceFile.readFully(buffer, 0, bytesRead);
				adler.update(buffer, 0, bytesRead);
				// Matches only when both sides have hashed up to the same position and their
				// cumulative sums are equal.
				sync = (destination.checksum == this.sourceFile.getFilePointer() && destination.modified == adler.getValue());
			}
			if(!sync) {
				// Mismatch: step back over the last block or start over from the beginning
				this.sourceFile.seek(destination.flags == 1 ? this.sourceFile.getFilePointer() - bytesRead: 0);
				break;
			}
			// The receiver's hashed position equals its file length, so all of its bytes matched
			// and data resumes from there.
			if(destination.checksum == destination.offset) {
				break;
			}
			setChanged();
			notifyObservers(destination);
		}
	}

	@Override
	public void doWork() throws IOException, InterruptedException, ExecutionException, TimeoutException {
		collectFiles(rootDir);
		sendSummary();

		// Each file needs negotiateResume before sendFileData, because the second reads the
		// pointer that the first leaves.
		while(!pendingFiles.isEmpty()) {
			File next = pendingFiles.poll();
			openSource(next);
			// Stages of copying data
			negotiateResume(next);
			sendFileData(next);
			closeFile(next);
		}
	}

	/**
	 * Observers get the failure, or null on success; channel and source are then closed, and close
	 * errors are ignored.
	 */
	@Override
	public void onComplete(Throwable e) {
		setChanged();
		notifyObservers(e);
		try {
			if(channel != null) {
				channel.close();
			}
		} catch(IOException ex) {
		}
		try {
			if(sourceFile != null) {
				sourceFile.close();
			}
		} catch(IOException ex) {
		}
	}

}
