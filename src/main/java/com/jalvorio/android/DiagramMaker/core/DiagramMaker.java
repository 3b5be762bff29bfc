/*
 * Runs the start screen. onCreate copies stored settings into AppConfig, fills the list from
 * DiagramContent, and wires row taps, the new-diagram button and long presses. Every path into the
 * editor first resets the shared DiagramContent, then loads a diagram or turns on the tutorial,
 * and only then starts DiagramDrawer. The static me lets refreshDiagramMenuList reload the adapter
 * from storage after each rename, copy, delete or import. onDestroy tears the shared content down
 * only when the activity is really finishing.
 */
package com.jalvorio.android.DiagramMaker.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvorio.android.DiagramMaker.dao.DiagramData;
import com.jalvorio.android.DiagramMaker.ui.AcceptFileFilter;
import com.jalvorio.android.DiagramMaker.ui.MyFileAdapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * The launcher: the list of diagrams (the tutorial on row 0, then the saved ones), a new
 * diagram, rename, copy and delete on a long press, XML import, settings and the intro.
 */
public class DiagramMaker extends Activity {

	/**
	 * These are context menu ids. The options menu ids below reuse 1 and 2 without clashing,
	 * because each menu is handled in its own callback.
	 */
	private static final int MENU_RENAME = 1, MENU_COPY = 2, MENU_DELETE = 3;

	private static final int MENU_IMPORT = 1, MENU_SETTINGS = 2;

	/**
	 * Only onCreate sets this, so getContext returns null until a launcher has been created.
	 */
	private static Context context = null;

	/**
	 * The static refreshDiagramMenuList reaches the list through this. Only onCreate assigns it.
	 */
	private static DiagramMaker me = null;

	private MyFileAdapter adapter = null;

	public static Context getContext() {
		return context;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		me = this;
		// Touches the shared content before the list below reads saved records from it.
		DiagramContent.getInstance();
		setContentView(R.layout.menu);

		// The stored bin position and detection time take effect at start, as they do when they
		// are changed in DiagramSetting.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppConfig.getInstance().setRubbishBinPos(
				prefs.getInt(DiagramSetting.PREF_RUBBISH_BIN_POSITION, 0));
		AppConfig.getInstance().setGestureDetectTime(
				prefs.getInt(DiagramSetting.PREF_GESTURE_DETECT_TIME, 500));

		adapter = new MyFileAdapter(this);
		ListView list = (ListView) findViewById(R.id.menu_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The reset comes first, so nothing from the previous diagram, including the
				// tutorial flag, carries into the one opened here.
				DiagramContent.getInstance().resetDiagram(DiagramMaker.this);
				// Row 0 is the tutorial and has no stored id. Every other row passes its adapter
				// id, cast to int, as the database id.
				if (position == 0) {
					DiagramContent.getInstance().setTutorialOn(true);
				} else {
					DiagramContent.getInstance().loadExistingDiagramById((int) id);
				}
				startActivity(new Intent(DiagramMaker.this, DiagramDrawer.class));
			}
		});
		registerForContextMenu(list);

		findViewById(R.id.addNewDiagramBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No load follows the reset, so the editor opens on an empty, unsaved diagram.
				DiagramContent.getInstance().resetDiagram(DiagramMaker.this);
				startActivity(new Intent(DiagramMaker.this, DiagramDrawer.class));
			}
		});

		refreshDiagramMenuList();

		// The default is true, so the intro shows on every start until the settings screen stores
		// false.
		if (prefs.getBoolean(DiagramSetting.PREF_SHOW_INTRO, true)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(getString(R.string.intro1) + "\n\n" + getString(R.string.intro2)
							+ "\n\n" + getString(R.string.intro3))
					.setPositiveButton("OK", null).show();
		}
	}

	/**
	 * Reloads the list from the database; the editor calls it when it closes.
	 */
	public static void refreshDiagramMenuList() {
		// This is null before any launcher exists, and then there is nothing to refresh.
		if (me != null) {
			me.adapter.setDataAry(DiagramContent.getInstance().loadSimpleSavedRecords());
			me.adapter.notifyDataSetChanged();
		}
	}

	protected void onDestroy() {
		// Leaving the list ends the app, so the diagram and its database are released.
		if (isFinishing()) {
			// Skipped on recreation such as rotation, where isFinishing is false and the open
			// diagram has to survive.
			DiagramContent.destory();
		}
		super.onDestroy();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The tutorial row has no stored diagram behind it.
		if (((AdapterContextMenuInfo) menuInfo).position == 0) {
			return;
		}
		menu.add(0, MENU_RENAME, 0, "Rename");
		menu.add(0, MENU_COPY, 1, "Copy");
		menu.add(0, MENU_DELETE, 2, "Delete");
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// List positions match adapter positions. Row 0 never gets here, because it gets no
		// context menu.
		DiagramData data = (DiagramData) adapter.getItem(info.position);
		switch (item.getItemId()) {
		case MENU_RENAME:
			showRenameBox(data);
			break;
		case MENU_COPY:
			// Each change is written through DiagramContent and the list is then reloaded from
			// storage, so the rows show what is now stored.
			DiagramContent.getInstance().cloneAndSaveAsNew(data.getId());
			refreshDiagramMenuList();
			break;
		case MENU_DELETE:
			DiagramContent.getInstance().deleteDiagram(data.getId());
			refreshDiagramMenuList();
			break;
		}
		return true;
	}

	private void showRenameBox(final DiagramData data) {
		final Dialog renameBox = new Dialog(this);
		renameBox.setTitle("Rename");
		renameBox.setContentView(R.layout.rename_box);
		final EditText ed = (EditText) renameBox.findViewById(R.id.edittext);
		ed.setText(data.getName());
		ed.setSelectAllOnFocus(true);
		renameBox.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String diagramName = ed.getText().toString();
				// An empty name is stored as "Untitled Document", as the editor's Save does.
				if (diagramName.equalsIgnoreCase("")) {
					diagramName = "Untitled Document";
				}
				// Renames the stored diagram by id without opening it; the refresh then shows the
				// new name.
				DiagramContent.getInstance().rename(data.getId(), diagramName);
				renameBox.dismiss();
				refreshDiagramMenuList();
			}
		});
		renameBox.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				renameBox.dismiss();
			}
		});
		renameBox.show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_IMPORT, 1, "Import XML");
		menu.add(0, MENU_SETTINGS, 2, "Settings");
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_IMPORT:
			showImportList();
			break;
		case MENU_SETTINGS:
			startActivity(new Intent(this, DiagramSetting.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lists the XML files in the folder the editor exports to; choosing one stores it as a new
	 * diagram named after the file.
	 */
	private void showImportList() {
		// Files are looked for in the editor's export folder on external storage.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ DiagramDrawer.folder);
		// listFiles returns null when the folder is missing or unreadable, and that case becomes
		// an empty list.
		File[] found = dir.listFiles(new AcceptFileFilter());
		final File[] files = found == null ? new File[0] : found;
		// File ordering compares path names, which gives a stable order. A tapped position then
		// maps straight to files[position], because names is built in the same order.
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}

		final Dialog fileBox = new Dialog(this);
		fileBox.setTitle("Import XML");
		fileBox.setContentView(R.layout.browsefile);
		ListView fileList = (ListView) fileBox.findViewById(R.id.file_List);
		fileList.setAdapter(new ArrayAdapter<String>(this, R.layout.file_item, names));
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = files[position];
				try {
					// The exports write with the default charset, so it is read back with it.
					byte[] xml = new byte[(int) f.length()];
					DataInputStream in = new DataInputStream(new FileInputStream(f));
					// Reads the whole file, sized from f.length(). readFully throws if the stream
					// ends early, which lands in the catch.
					in.readFully(xml);
					in.close();
					// The name is the file name without a .xml ending in any letter case; for
					// example, Backup.XML gives Backup. Any read or store failure shows a toast
					// instead.
					DiagramContent.getInstance().saveImported(
							f.getName().replaceAll("(?i)\\.xml$", ""), new String(xml));
				} catch (Exception e) {
					Toast.makeText(DiagramMaker.this, "Import failed.", Toast.LENGTH_SHORT).show();
				}
				// Runs after success or failure, so the box closes and the list is reloaded either
				// way.
				fileBox.dismiss();
				refreshDiagramMenuList();
			}
		});
		fileBox.show();
	}
}
