/*
 * Opens the first article of the main list under Robolectric and loads its page through
 * PageDriver. It then builds the share menu three times, one pass for each of its three entries,
 * and picks that pass's entry. The first two entries must start ShareActivity with the matching
 * app name and the article's item id. The third must start a system send whose subject is the
 * title and whose text begins with the title in 【】 brackets.
 */
package com.qualeto.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ShareActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The list form of the share menu, shown for the article on the article screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageDriver.class)
public class ShareMenuTest {
	private AppHost host;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void launch() throws Exception {
		TestSupport.server();
		host = PageDriver.launch();
	}

	@Test
	public void showsForAnArticleAndOpensItsEntries() throws Exception {
		Activity article = PageDriver.openFromList(host, 0);
		PageDriver.load(PageDriver.page(article));
		ArticleInfo info = article.getIntent().getParcelableExtra("articleInfo");
		String[] apps = {"SINA", "QQ"};
		for (int i = 0; i < 3; i++) {
			// Clears the activities started so far, so the third pass's getNextStartedActivity
			// sees this pass's intent and not one left by an earlier pass.
			shadowOf(article).clearNextStartedActivities();
			// A new menu on each pass, because picking an entry dismisses the menu, as checked
			// just below.
			ShareMenu menu = new ShareMenu(article, TestSupport.inject(FileHelper.class));
			menu.show(info);
			ListView list = (ListView) menu.findViewById(R.id.menu_list);
			assertEquals(3, list.getCount());
			// Entry i shows the i-th string of share_to_app, so the order of that array decides
			// which branch below each pass takes.
			assertEquals(article.getResources().getStringArray(R.array.share_to_app)[i], list.getAdapter().getItem(i));
			// Position and id are both i, so the handler sees the same index whichever of the two
			// it reads.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			assertFalse(menu.isShowing());
			if (i < 2) {
				// Sina and QQ: the share screen for the article.
				ShareActivity share = host.waitFor(ShareActivity.class, 10000);
				assertEquals(apps[i], share.getIntent().getSerializableExtra("appToShare").toString());
				assertEquals(info.getItemId(), share.getIntent().getStringExtra("itemId"));
				share.finish();
				// Finishing the share screen must bring back the very same article activity, which
				// the next pass uses again.
				assertTrue(host.settle(500, 10000) == article);
			} else {
				// The system's send of the saved article.
				Intent send = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
				// The started intent carries the send itself in EXTRA_INTENT; its action, subject
				// and text are checked there.
				assertEquals(Intent.ACTION_SEND, send.getAction());
				assertEquals(info.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
				assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("【" + info.getTitle() + "】"));
			}
		}
	}
}
