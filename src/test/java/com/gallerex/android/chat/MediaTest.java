package com.gallerex.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;

import com.gallerex.android.Host;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubClient;

@RunWith(com.gallerex.android.InviTestRunner.class)
public class MediaTest {
	private StubClient mPeer;

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.signIn("+447700900001", "Ann", "Smith");
		mPeer = StubClient.register("+447700900002", "Bob", "Jones");
	}

	private MainNavigationActivity openChat() {
		UserDescriptor user = new UserDescriptor();
		user.username = mPeer.id;
		user.displayName = "Bob Jones";
		user.phone = "447700900002";
		Robolectric.buildActivity(com.gallerex.android.Main.class).setup();
		Host.settle();
		Intent intent = IntentUtils.getChatActivityIntent(Host.app(), user, null);
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, intent).setup().get();
		Host.settle();
		return main;
	}

	static File jpeg(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	@Test
	public void probe() throws Exception {
		File big = jpeg(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/big.jpg"), 3200, 2400);
		org.robolectric.fakes.RoboCursor cursor = new org.robolectric.fakes.RoboCursor();
		cursor.setColumnNames(java.util.Arrays.asList("_id", "_data"));
		cursor.setResults(new Object[][] {{1L, big.getPath()}});
		shadowOf(Host.app().getContentResolver()).setCursor(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor);
		MainNavigationActivity main = openChat();
		ChatFragment chat = main.getChatFragment();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		main.findViewById(R.id.add_button).performClick();
		Host.advance(1000);
		MediaController mc = chat.getMediaController();
		main.findViewById(R.id.media_gallery_button).performClick();
		Host.advance(1000);
		android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.gallery_grid_view);
		System.out.println("grid count=" + grid.getCount() + " children=" + grid.getChildCount());
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		View target = null;
		for (View v = main.findViewById(R.id.view_switcher); v != null; ) { target = ((android.view.ViewGroup) v).getChildAt(0); break; }
		System.out.println("target=" + target);
		target.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(android.view.DragEvent.ACTION_DROP)
				.setClipData(android.content.ClipData.newPlainText("forward", "false")).build());
		Host.waitFor(() -> !stubserver.StubServer.get().messages().isEmpty(), 30000);
		System.out.println(stubserver.StubServer.get().requests());
		System.out.println(stubserver.StubServer.get().messages());
	}
}
