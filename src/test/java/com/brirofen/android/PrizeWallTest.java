package com.brirofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PrizeWallTest extends SdkTestSupport {
	PrizedActivity openWall() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BriroFen.onCreate(host);
		BriroFen.showPrizedWall(host);
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(PrizedActivity.class, intent).setup().get();
	}

	@Test
	public void wallListsFirstCategoryInTwoColumnsWithBrandsAndImages() throws Exception {
		PrizedActivity wall = openWall();
		LinearLayout left = (LinearLayout) wall.findViewById(R.id.stma_prizes_linear_left);
		LinearLayout right = (LinearLayout) wall.findViewById(R.id.stma_prizes_linear_right);
		waitFor("first page", () -> left.getChildCount() > 0);
		waitForImages();
		assertEquals(10, left.getChildCount() + right.getChildCount());
		assertTrue(right.getChildCount() > 0);
		List<PrizeView> prizes = findAll(left, PrizeView.class);
		System.out.println(texts(root(wall)));
		assertTrue(texts(root(wall)).contains("Birch"));
		assertNotNull(prizes.get(0).getImageView().getDrawable());
	}
}
