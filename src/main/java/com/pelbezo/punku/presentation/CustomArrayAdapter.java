/*
 * Binds a list of Row objects to the row layout and keeps a filtered view of them. filterData
 * lowercases the text and calls notifyDataSetChanged, which rebuilds filasVisibles from rows;
 * getCount, getItem and getView all read filasVisibles, never rows directly. When checkboxes are
 * shown, each one reads and writes, through its Row, whether that row's entity is associated with
 * parentId.
 */
package com.pelbezo.punku.presentation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.DomainObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adaptador de los listados: dibuja cada Row con R.layout.row (ícono, título, subtítulo y, en las
 * pantallas de asociación, un check ligado a la entidad padre).
 */
public class CustomArrayAdapter extends ArrayAdapter<Row> {

	private final List<Row> rows;
	private final int parentId;
	private final boolean mostrarCheckBox;
	private final boolean checkBoxHabilitado;

	private String filtro = "";
	/**
	 * While no filter is active this is the rows list itself, not a copy. Under a filter it is a
	 * new list holding only the matching rows.
	 */
	private List<Row> filasVisibles;

	public CustomArrayAdapter(Context context, List<Row> rows, int parentId, boolean mostrarCheckBox,
			boolean checkBoxHabilitado) {
		super(context, R.layout.row, rows);
		this.rows = rows;
		this.parentId = parentId;
		this.mostrarCheckBox = mostrarCheckBox;
		this.checkBoxHabilitado = checkBoxHabilitado;
		this.filasVisibles = rows;
	}

	/**
	 * Muestra sólo las filas cuyo título o subtítulo contienen el texto, sin distinguir mayúsculas.
	 */
	public void filterData(String texto) {
		filtro = texto == null ? "" : texto.toLowerCase(Locale.getDefault());
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// A null, empty or blank filter shows every row. For example, filterData("Ent") leaves
		// filtro as "ent", and a row titled "Entrada" matches because its title is lowercased with
		// the same locale.
		if (DomainObjectUtils.textHasContent(filtro)) {
			filasVisibles = new ArrayList<Row>();
			for (Row row : rows) {
				if (contiene(row.getTitle()) || contiene(row.getSubtitle()))
					filasVisibles.add(row);
			}
		} else {
			filasVisibles = rows;
		}
		super.notifyDataSetChanged();
	}

	private boolean contiene(String texto) {
		// A null title or subtitle never matches, so a row with neither shows only when no filter
		// is set.
		return texto != null && texto.toLowerCase(Locale.getDefault()).contains(filtro);
	}

	@Override
	public int getCount() {
		return filasVisibles.size();
	}

	@Override
	public Row getItem(int position) {
		return filasVisibles.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.row, parent, false);

		final Row row = getItem(position);
		((ImageView) view.findViewById(R.id.imageView)).setImageResource(row.getImageView());
		((TextView) view.findViewById(R.id.textViewTitle)).setText(row.getTitle());
		((TextView) view.findViewById(R.id.textViewSubtitle)).setText(row.getSubtitle());

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		// Views are recycled, so the previous row's listener is removed before setChecked.
		// Otherwise, restoring the checked state on a reused view would write an association for
		// the row the view showed before.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setVisibility(mostrarCheckBox ? View.VISIBLE : View.GONE);
		if (mostrarCheckBox) {
			checkBox.setEnabled(checkBoxHabilitado);
			checkBox.setChecked(row.isChecked(parentId));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					row.setChecked(parentId, isChecked);
				}
			});
		}
		return view;
	}
}
