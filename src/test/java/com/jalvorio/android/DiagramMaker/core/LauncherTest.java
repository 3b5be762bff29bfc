package com.jalvorio.android.DiagramMaker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.jalvorio.android.DiagramMaker.dao.DiagramData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void startListsTutorialThenSampleDiagram() {
		DiagramMaker launcher = App.start();
		ListView list = App.list(launcher);
		assertEquals(2, list.getAdapter().getCount());
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1);
		assertEquals("<< Quick Tutorial >>", first.getText().toString());
		assertTrue(first.getTypeface().isBold());
		assertEquals("Sample diagram", ((DiagramData) list.getAdapter().getItem(1)).getName());
	}

	@Test
	public void newDiagramOpensEmptyEditor() {
		DiagramMaker launcher = App.start();
		DiagramDrawer editor = App.newDiagram(launcher);
		assertEquals(0, DiagramContent.getInstance().getEntityList().size());
		assertEquals(-1, DiagramContent.getInstance().getDiagramId());
		assertTrue(App.editorView(editor, 0) instanceof com.jalvorio.android.DiagramMaker.ui.DrawView);
	}
}
