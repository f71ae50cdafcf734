/*
 * Shows a single-choice list of strings with OK and Cancel buttons and reports the choice through
 * a listener. Callers set the title, options, starting position and listener before calling show,
 * which builds and shows a new AlertDialog from a builder rather than this dialog itself. The row
 * last tapped is kept in m_selectedPos, and OK passes that index and its string to the listener.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.EventListener;
import java.util.EventObject;

public class OptionChooserDialog extends AlertDialog
{
	private static String TAG = "OptionChooserDialog";

	private String[] m_options;

	/**
	 * Index of the checked row in m_options; it is 0 unless set, and OK reads m_options at this
	 * index, so it must lie inside the array.
	 */
	private int m_selectedPos;

	private String m_title;

	private OptionSelectedListener m_optionSelectedListener;

	public void setOnOptionSelectedListener(OptionSelectedListener osl)
	{
		m_optionSelectedListener = osl;
	}

	public void setSelectedPos(int pos)
	{
		m_selectedPos = pos;
	}

	public void setTitle(String title)
	{
		m_title = title;
	}

	public void setData(String[] options)
	{
		m_options = options;
	}

	public OptionChooserDialog(Context context)
	{
		super(context);
	}

	public OptionChooserDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public OptionChooserDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	private void createDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(m_title);

		// With a null or empty option array nothing is shown, and show returns without any dialog.
		if (m_options != null && m_options.length != 0)
		{
			builder.setSingleChoiceItems(m_options, m_selectedPos, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Tapping a row only records it; the listener is not called until OK.
					m_selectedPos = which;
				}
			});

			builder.setPositiveButton(getContext().getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (m_optionSelectedListener != null)
							{
								// The option string is passed as the event source, and the event
								// casts that source back to a String for getSelectedOption.
								m_optionSelectedListener.optionSelected(new OptionSelectedEvent(
										m_options[m_selectedPos], m_selectedPos));
							}
						}
					});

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
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void show()
	{
		createDialog();
	}

	public interface OptionSelectedListener extends EventListener
	{
		void optionSelected(OptionSelectedEvent evt);
	}

	public class OptionSelectedEvent extends EventObject
	{
		private String m_selectedOption;

		private int m_selectedOptionPos;

		public String getSelectedOption()
		{
			return this.m_selectedOption;
		}

		public int getSelectedOptionPos()
		{
			return this.m_selectedOptionPos;
		}

		public OptionSelectedEvent(Object source, int pos)
		{
			super(source);
			this.m_selectedOption = (String) source;
			this.m_selectedOptionPos = pos;
		}
	}

}
