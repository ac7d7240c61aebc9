package com.pelbezo.punku.presentation;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.estado.Estado;

/**
 * Fila de un listado. Las pantallas la extienden para elegir el ícono según el estado o el evento
 * y, en las pantallas de asociación, para leer y grabar el check.
 */
public class Row {

	private String title;
	private String subtitle;
	private int entityId;
	private Estado state = Estado.OK;
	private String event;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public Estado getState() {
		return state;
	}

	public void setState(Estado state) {
		this.state = state;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	/**
	 * Ícono de la fila. Las subclases devuelven sus íconos de error y caen en éste para el resto.
	 */
	public int getImageView() {
		return R.drawable.ok48;
	}

	/**
	 * Indica si la entidad de la fila está asociada a la entidad padre.
	 */
	public boolean isChecked(int parentId) {
		return false;
	}

	/**
	 * Asocia o desasocia la entidad de la fila con la entidad padre.
	 */
	public void setChecked(int parentId, boolean checked) {
	}
}
