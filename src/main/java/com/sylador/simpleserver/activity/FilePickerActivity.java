package com.sylador.simpleserver.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sylador.simpleserver.R;
import com.sylador.simpleserver.activity.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Walks the folders from the "path" extra and returns, as the result's data Uri, the picked file
 * for type "file" or the current folder for type "folder".
 */
public class FilePickerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
  /** Set while MainActivity waits for a certificate file. */
  public static MainActivity fileResultActivity = null;
  /** Set while MainActivity waits for a storage folder. */
  public static MainActivity folderResultActivity = null;

  public File current;
  public boolean pickFile;
  public ArrayAdapter<String> adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pickFile = "file".equals(getIntent().getStringExtra("type"));
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    if (!pickFile) {
      Button select = new Button(this);
      select.setText(R.string.select_folder);
      select.setOnClickListener(this);
      layout.addView(select);
    }
    ListView list = new ListView(this);
    adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);
    layout.addView(list);
    setContentView(layout);
    show(new File(getIntent().getStringExtra("path")));
  }

  /** Lists the folder: ".." first, then its folders (ending in '/') and, for a file, its files. */
  public void show(File dir) {
    current = dir;
    setTitle(dir.getAbsolutePath());
    ArrayList<String> names = new ArrayList<>();
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) names.add(file.getName() + "/");
        else if (pickFile) names.add(file.getName());
      }
    }
    Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
    if (dir.getParentFile() != null) names.add(0, "..");
    adapter.clear();
    adapter.addAll(names);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    String name = adapter.getItem(position);
    if ("..".equals(name)) show(current.getParentFile());
    else if (name.endsWith("/")) show(new File(current, name.substring(0, name.length() - 1)));
    else finishWith(new File(current, name));
  }

  @Override
  public void onClick(View v) {
    finishWith(current);
  }

  public void finishWith(File file) {
    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    finish();
  }
}
