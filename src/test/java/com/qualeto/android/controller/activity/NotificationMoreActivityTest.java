package com.qualeto.android.controller.activity;

import static com.qualeto.android.UpdatesScreens.openChannel;
import static com.qualeto.android.UpdatesScreens.postAs;
import static com.qualeto.android.UpdatesScreens.row;
import static com.qualeto.android.UpdatesScreens.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppHost;
import com.qualeto.android.TestSupport;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.model.domain.mobile.MobileArticleNotification;
import com.qualeto.model.domain.mobile.MobileNotification;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationMoreActivityTest {
	private AppHost host;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	/** Clicks a clickable part of the text and returns the screen it opened, then goes back. */
	private Activity follow(TextView text, ClickableSpan span, Activity from) throws Exception {
		span.onClick(text);
		Activity opened = host.settle(800, 10000);
		assertTrue(opened != from);
		host.back();
		host.settle(800, 10000);
		return opened;
	}

	@Test
	public void historyRowsOfEveryKindOpenTheUserAndTheArticle() throws Exception {
		TestSupport.server();
		postAs("zhou@example.com", "secret2", "comment/add", "id", "i2", "c", "@林小雨 你怎么看？");
		host = new AppHost();
		host.launch();
		MainActivity main = (MainActivity) host.settle(2500, 30000);
		TestSupport.login(main, "lin@example.com", "secret1");
		openChannel(host, main, ChannelItem.NOTIFICATION);
		main.getFragment(NotificationTabFragment.class).getView().findViewById(R.id.notification_history).performClick();
		Activity history = host.settle(800, 10000);
		assertTrue(history instanceof NotificationMoreActivity);
		ListView list = (ListView) history.findViewById(R.id.notification_list);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0, 10000);

		String[][] kinds = {{"AT", " @了我 "}, {"COMMENT", " 评论了 "}, {"COMMENT_LIKE", " 喜欢了我对 "}, {"ITEM_LIKE", " 喜欢了 "}, {"FOLLOW", " 关注了我"}};
		for (String[] kind : kinds) {
			int position = rowWith(list, kind[1]);
			MobileNotification notification = (MobileNotification) list.getAdapter().getItem(position);
			assertEquals(kind[0], notification.getType().name());
			String user = notification.getEventUser().getScreenName();
			View row = row(list, position);
			TextView description = (TextView) row.findViewById(R.id.description);
			assertTrue(description.getText().toString().startsWith(user + kind[1]));
			Spanned text = (Spanned) description.getText();
			ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
			assertEquals(kind[0].equals("FOLLOW") ? 1 : 2, spans.length);
			assertEquals(user, follow(description, spans[0], history).getIntent().getStringExtra("screenName"));
			if (spans.length == 2) {
				Activity article = follow(description, spans[1], history);
				assertEquals(((MobileArticleNotification) notification).getItem().getId(),
						((ArticleInfo) article.getIntent().getParcelableExtra("articleInfo")).getItemId());
			}
			row.findViewById(R.id.avatar).performClick();
			Activity page = host.settle(800, 10000);
			assertTrue(page instanceof UserActivity);
			assertEquals(user, page.getIntent().getStringExtra("screenName"));
			host.back();
			host.settle(800, 10000);
		}
	}
}
