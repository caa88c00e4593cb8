package ru.zalsavio.storage.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsavio.storage.cfg.Settings;
import ru.zalsavio.storage.exception.FileStorageNetworkException;
import ru.zalsavio.storage.exception.FileStorageServerException;
import ru.zalsavio.storage.exception.FileStorageTimeoutException;
import ru.zalsavio.storage.processor.HttpHeaderParser;

/**
 * Reads one HTTP response from a reused socket. The buffer, header line and parser belong to the
 * instance, so it reads one response at a time.
 */
public class WebDavResponse {

	private static final Logger log = LoggerFactory.getLogger(WebDavResponse.class);

	public static class StatusCodes {
		public static final int OK = 200;
		public static final int CREATED = 201;
		public static final int NO_CONTENT = 204;
		public static final int NOT_FOUND = 404;
	}
	
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	
	private HttpHeaderParser processor = new HttpHeaderParser();
	/**
	 * Буфер для буфферизации чтения данных из сокета 
	 */
	private byte[] buffer;
	/**
	 * Тело ответа
	 */
	private byte[] content;
	/**
	 * Момент времени (мс), по достижении которого операция прекратит выполнение
	 */
	private int endTime;
	/**
	 * Оставшееся время, миллисекунды
	 */
	private int timeBoundsMillis;
	/**
	 * Количество байт, которое было считано из сокета
	 */
	private int bytesInBuffer;
	/**
	 * Позиция в буфере, с которой начинается тело ответа
	 */
	private int bufPointer;
	/**
	 * Адрес хоста, с которого читается ответ
	 */
	private String hostAddress;

	public WebDavResponse(Settings settings) {
		buffer = new byte[settings.getReadBufferSize()];
		headerLine = new byte[settings.getMaxHeaderLineLength()];
	}

	/**
	 * Чтение ответа от сервера
	 * @param socket 
	 * @param is
	 * @param hostAddress адрес сервера, используется в сообщениях об ошибках
	 * @param timeout таймаут, по достижение которого метод завершает работу
	 * @return тело ответа.<br>
	 * Если чтение производится для того, чтобы получить файл с сервера, то в случае удачное операции
	 * в теле ответа будет содержаться сам файл.<br>
	 * Если чтение производится для того, чтобы сохранить файл на сервере, то в случае удачной операции 
	 * тело будет пустым.
	 * @throws FileStorageServerException
	 * @throws FileStorageTimeoutException
	 * @throws FileStorageNetworkException
	 */
	public byte[] read(Socket socket, InputStream is, String hostAddress, int timeout) throws FileStorageServerException, FileStorageTimeoutException, FileStorageNetworkException {
		// Deadline in milliseconds from the monotonic clock, truncated to int; int subtraction
		// keeps the remaining time right across wrap-around. E.g. timeout 500 at clock 1000 gives
		// endTime 1500.
		endTime =  (int) (System.nanoTime() / 1000000l) + timeout;
		timeBoundsMillis = timeout;
		this.hostAddress = hostAddress;
		processor.reset();

		parseHeader(socket, is);
		// 200 reads a body. 201 and 204 answer a PUT with an empty array, 404 gives null, and any
		// other code fails. A body of a 201, 204 or 404 is read off the socket for the next response.
		if (processor.getStatusCode() == StatusCodes.OK) {
			loadContent(socket, is);
		} else if (processor.getStatusCode() == StatusCodes.CREATED || processor.getStatusCode() == StatusCodes.NO_CONTENT){
			if (processor.getContentLength() > 0) loadContent(socket, is);
			return EMPTY_BYTE_ARRAY;
		} else if (processor.getStatusCode() == StatusCodes.NOT_FOUND) {
			if (processor.getContentLength() > 0) loadContent(socket, is);
			return null;
		} else {
			throw new FileStorageServerException(String.format("The server %s returned unexpectable status code %d for file ", hostAddress, processor.getStatusCode()));
		}
		return content;
	}

	/**
	 * Загрузка тела ответа от сервера
	 * 
	 * @param socket
	 * @param is
	 * @throws FileStorageTimeoutException
	 *             время ожидания тела ответа превысило возможное значение
	 * @throws FileStorageServerException
	 *             сервер закрыл соединение
	 * @throws FileStorageNetworkException
	 *             при чтении из сокета произошла ошибка
	 */
	private void loadContent(Socket socket, InputStream is) throws FileStorageTimeoutException, FileStorageServerException, FileStorageNetworkException {
		try {
			// Body bytes read together with the header lie in the buffer from bufPointer up to
			// bytesInBuffer.
			int contentLength = processor.getContentLength();
			if (contentLength < 0) {
				throw new FileStorageServerException(String.format("The server %s returned an invalid content length %d.", hostAddress, contentLength));
			}
			// количество байт тела ответа, уже находящихся в буфере
			int readedBytes = Math.min(bytesInBuffer - bufPointer, contentLength);
			// байтовый массив для хранения тела ответа растет по мере получения данных, но не больше заявленной длины
			content = new byte[Math.min(contentLength, Math.max(readedBytes, buffer.length))];
			System.arraycopy(buffer, bufPointer, content, 0, readedBytes);

			while (contentLength - readedBytes > 0) {
				// The remaining time is recomputed before each read, so the whole body shares one
				// deadline.
				timeBoundsMillis = (int) (endTime - (System.nanoTime() / 1000000l));
				if (timeBoundsMillis <= 0) {
					throw new SocketTimeoutException();
				}
				socket.setSoTimeout(timeBoundsMillis);
				// Never reads past the declared length, so bytes of a following response on the
				// keep-alive socket stay unread.
				bytesInBuffer = is.read(buffer, 0, Math.min(buffer.length, contentLength - readedBytes));
				if (bytesInBuffer == -1) {
					throw new FileStorageServerException(String.format("The server %s closed connection on the attempt to read the response body.", hostAddress));
				}
				if (readedBytes + bytesInBuffer > content.length) {
					content = Arrays.copyOf(content, (int) Math.min(contentLength, Math.max((long) content.length * 2, readedBytes + bytesInBuffer)));
				}
				System.arraycopy(buffer, 0, content, readedBytes, bytesInBuffer);
				readedBytes += bytesInBuffer;
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Content Length is %d bytes was read %d bytes", processor.getContentLength(), readedBytes));
			}
		} catch (SocketTimeoutException ste) {
			throw new FileStorageTimeoutException(String.format("The timeout occured on the attempt to read a response body from the server %s.", hostAddress));
		} catch (IOException ioe) {
			throw new FileStorageNetworkException(String.format("An I/O error arriven on the attempt to read the response body from the server %s", hostAddress), ioe);
		}
	}

	/**
	 * Буфер для хранения строки хэдэра
	 */
	private byte[] headerLine;
	
	/**
	 * Загрузка хэдэра, запускает процесс разбора полученного хэдэра
	 * @param socket 
	 * @param is
	 * @throws FileStorageNetworkException 
	 * @throws FileStorageServerException 
	 * @throws FileStorageTimeoutException 
	 */
	private void parseHeader(Socket socket, InputStream is) throws FileStorageServerException, FileStorageTimeoutException, FileStorageNetworkException {
		// Lines end at CRLF and may be split across reads. prevByte carries over, so a CR at the
		// end of one read and an LF at the start of the next still close a line. Each line must
		// fit in headerLine, sized by maxHeaderLineLength.
		bytesInBuffer = 0;
		int pos = 0;
		// позиция начала текущей строки хэдэра в буфере
		int start = 0;
		byte prevByte = -1;
		while (timeBoundsMillis > 0) {
			try {
				socket.setSoTimeout(timeBoundsMillis);
				bytesInBuffer = is.read(buffer);
				if (bytesInBuffer == -1) {
					throw new FileStorageServerException(String.format("The server %s closed connection on the attempt to read the response header.", hostAddress));
				}
				start = 0;
				for (int i = 0; i < bytesInBuffer; i++) {
					byte curByte = buffer[i];
					if (prevByte == '\r' && curByte == '\n') {
						int lineLength = i - start + 1;
						System.arraycopy(buffer, start, headerLine, pos, lineLength);

						if (log.isDebugEnabled()) {
							log.debug(new String(headerLine, 0, pos + lineLength));
						}
		
						start = i + 1;
		
						// выполнили обработку строки хэдера
						processor.process(headerLine, pos + lineLength);
		
						// проверка на то, что хэдер уже прочитан
						if (processor.isParsed()) {
							// Bytes from start onward are the beginning of the body, which
							// loadContent picks up.
							bufPointer = start;
							return;
						}
						pos = 0;
					}
					prevByte = curByte;
				}
				// The unfinished tail is appended to what headerLine holds of its line (nothing
				// when a line ended in this read), and the rest of that line follows at offset pos.
				System.arraycopy(buffer, start, headerLine, pos, bytesInBuffer - start);
				pos += bytesInBuffer - start;
				timeBoundsMillis =  (int) (endTime - (System.nanoTime() / 1000000l));
			} catch (SocketTimeoutException ste) {
				throw new FileStorageTimeoutException(String.format("The timeout occured on the attempt to read a response header from the server %s.", hostAddress));
			} catch (IOException ioe) {
				throw new FileStorageNetworkException(String.format("An I/O error arriven on the attempt to read the response header from the server %s", hostAddress), ioe);
			}
		}
		// The deadline passed while the header was still coming.
		throw new FileStorageTimeoutException(String.format("The timeout occured on the attempt to read a response header from the server %s.", hostAddress));
	}

	/**
	 * Возвращает код ответа http сервера
	 * @return код ответа http сервера
	 */
	public int getStatusCode() {
		return processor.getStatusCode();
	}
}
