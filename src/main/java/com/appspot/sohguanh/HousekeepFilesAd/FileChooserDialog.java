package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;

/**
 * Browses external storage from its root folder. Like OptionChooserDialog, it builds and shows a
 * separate AlertDialog on each show(), and again for each folder opened, so the setters must be
 * called before show(). Folders are listed first, sorted, each ending in a separator, then the
 * files when not folder only. The chosen path reaches the listener as an absolute path.
 */
public class FileChooserDialog extends AlertDialog
{
	private static String PARENT = "..";

	private boolean m_folderOnly;

	private File m_root;

	private File m_currFolder;

	private FileSelectedListener m_fileSelectedListener;

	public void setOnFileSelectedListener(FileSelectedListener fsl)
	{
		m_fileSelectedListener = fsl;
	}

	public void setFolderOnly(boolean folderOnly)
	{
		m_folderOnly = folderOnly;
	}

	public FileChooserDialog(Context context)
	{
		super(context);
		m_root = Environment.getExternalStorageDirectory();
		m_currFolder = m_root;
	}

	/**
	 * The entry to go up is offered only below the root folder.
	 */
	private String[] getEntries()
	{
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		File[] filelist = m_currFolder.listFiles();
		if (filelist != null)
		{
			for (File ele : filelist)
			{
				if (ele.isDirectory())
					folders.add(ele.getName() + File.separator);
				else if (!m_folderOnly)
					files.add(ele.getName());
			}
		}
		Collections.sort(folders);
		Collections.sort(files);
		if (!m_currFolder.equals(m_root))
			folders.add(0, PARENT);
		folders.addAll(files);
		return folders.toArray(new String[folders.size()]);
	}

	private void fileSelected(File file)
	{
		if (m_fileSelectedListener != null)
		{
			m_fileSelectedListener.fileSelected(new FileSelectedEvent(this, file.getAbsolutePath()));
		}
	}

	/**
	 * Tapping a folder or the entry to go up shows that folder in a new dialog; tapping a file
	 * picks it. In folder only mode the positive button picks the folder shown.
	 */
	private void createDialog()
	{
		final String[] entries = getEntries();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(m_currFolder.getAbsolutePath());

		builder.setItems(entries, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (PARENT.equals(entries[which]))
				{
					m_currFolder = m_currFolder.getParentFile();
					createDialog();
				}
				else if (entries[which].endsWith(File.separator))
				{
					m_currFolder = new File(m_currFolder, entries[which]);
					createDialog();
				}
				else
				{
					fileSelected(new File(m_currFolder, entries[which]));
				}
			}
		});

		if (m_folderOnly)
		{
			builder.setPositiveButton(getContext().getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							fileSelected(m_currFolder);
						}
					});
		}

		builder.setNegativeButton(getContext().getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});

		builder.show();
	}

	/**
	 * This overrides show(), so this dialog itself is never displayed, only the ones it builds.
	 */
	public void show()
	{
		createDialog();
	}

	public interface FileSelectedListener extends EventListener
	{
		void fileSelected(FileSelectedEvent evt);
	}

	public class FileSelectedEvent extends EventObject
	{
		private String m_selectedFile;

		public String getSelectedFile()
		{
			return this.m_selectedFile;
		}

		public FileSelectedEvent(Object source, String selectedFile)
		{
			super(source);
			this.m_selectedFile = selectedFile;
		}
	}

}
