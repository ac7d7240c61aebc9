/*
 * Two digit encodings, decimal and hexadecimal. Each has an integer id that TipoTecnologia stores
 * and a description read from Android string resources when the enum is first initialized, so the
 * application context must exist by then.
 */
package com.pelbezo.punku.domain.model.tipotecnologia;

import com.pelbezo.punku.R;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

public enum TipoCodificacion {
	ASCII_DIG_DEC(1, PunkuApplication.getContext().getString(R.string.locacion_label_DigitosDecimales)), ASCII_DIG_HEX(
			2, PunkuApplication.getContext().getString(R.string.locacion_label_DigitosHexadecimales));

	private int tipoCodificacionId;
	private String descripcion;

	TipoCodificacion(int tipoCodificacionId, String descripcion) {
		this.tipoCodificacionId = tipoCodificacionId;
		this.descripcion = descripcion;
	}

	public int getTipoCodificacionId() {
		return tipoCodificacionId;
	}

	public String getDescripcion() {
		return descripcion;
	}

}
