package com.dalmemex.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MediaLoader keeps one download per media id while it runs, and fetches again once it ended. */
@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {
	private static final long DAY = 24L * 3600 * 1000;

	private HttpServer server;
	private final AtomicInteger fetches = new AtomicInteger();
	private final CountDownLatch firstArrived = new CountDownLatch(1);
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private final AtomicInteger finished = new AtomicInteger();
	private MediaLoader loader;
	// MediaLoader holds its listener weakly; this field keeps it alive.
	private final MediaLoader.OnDownloadListener listener = new MediaLoader.OnDownloadListener() {
		@Override
		public void onDownloadProgressUpdate(MediaLoader.Request request, long totalCount, long downloadCount) {
		}

		@Override
		public void onDownloadCompleted(MediaLoader.Request request) {
			finished.incrementAndGet();
		}

		@Override
		public void onDownloadError(MediaLoader.Request request, Throwable e) {
			finished.incrementAndGet();
		}
	};

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			firstArrived.countDown();
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			byte[] body = { 1, 2, 3 };
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		loader = new MediaLoader(RuntimeEnvironment.getApplication(), MediaLoader.FIFO, 1, 1);
		loader.setListener(listener);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Distinct days give distinct file names, as the media name table is not there. */
	private MediaLoader.MessageRequest request(long messageId, long mediaId, int day) {
		Uri uri = Uri.parse("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/m" + mediaId);
		return new MediaLoader.MessageRequest(3, messageId, mediaId, day * DAY, uri, ".mp4");
	}

	private void awaitFinished(int count, MediaLoader.Request last) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while ((finished.get() < count || loader.isPending(last)) && System.nanoTime() < end) {
			Thread.sleep(5);
		}
		assertFalse(loader.isPending(last));
		assertEquals(count, finished.get());
	}

	@Test
	public void mediaInFlightIsNotFetchedTwiceButIsFetchedAgainAfterwards() throws Exception {
		gate = new CountDownLatch(1);
		MediaLoader.MessageRequest first = request(1, 7, 1);
		loader.loadMessage(first);
		assertTrue(firstArrived.await(10, TimeUnit.SECONDS));

		// Another message of the same media while the first download runs: dropped.
		MediaLoader.MessageRequest same = request(2, 7, 2);
		assertTrue(loader.isPending(same));
		loader.loadMessage(same);
		gate.countDown();
		awaitFinished(1, first);
		assertEquals(1, fetches.get());

		// Once it has ended, the same media is downloaded again.
		MediaLoader.MessageRequest again = request(3, 7, 3);
		loader.loadMessage(again);
		awaitFinished(2, again);
		assertEquals(2, fetches.get());
	}

	@Test
	public void unknownMediaIdIsAlwaysFetched() throws Exception {
		MediaLoader.MessageRequest a = request(1, -1, 1);
		MediaLoader.MessageRequest b = request(2, -1, 2);
		loader.loadMessage(a);
		loader.loadMessage(b);
		awaitFinished(2, b);
		assertEquals(2, fetches.get());
	}
}
