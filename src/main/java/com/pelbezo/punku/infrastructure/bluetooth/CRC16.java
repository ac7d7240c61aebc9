package com.pelbezo.punku.infrastructure.bluetooth;

/**
 * CRC de 16 bits de las tramas BFTP (CRC-16/CCITT: polinomio 0x1021, valor inicial 0xFFFF).
 */
public final class CRC16 {

	private CRC16() {
	}

	/**
	 * Calcula el CRC de los primeros length bytes de data.
	 */
	public static short crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) crc;
	}
}
