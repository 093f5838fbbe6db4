package com.evtero.listas.utils;

import java.text.DecimalFormat;

/**
 * Helpers for item prices stored as whole cents.
 */
public class FormatUtils {

	/**
	 * Obtengo el precio con decimales a partir del valor en céntimos
	 * @param precioBD - Precio almacenado en la BD
	 * @return 		Precio formateado con decimales
	 */
	public static String priceFormat(int precioBD) {
		String neoPrecio;
		
		// Para mostrar un cero en el item del listado
		if (precioBD == 0) {
			// Zero is printed as "0.00". Other values use "#.##", so 1250 gives "12.5", 1205 gives
			// "12.05" and 100 gives "1".
			DecimalFormat fmtCero = new DecimalFormat( "0.00" );
			neoPrecio = fmtCero.format(precioBD);
		} else {
			double conDecimales = (double)precioBD/100 ;
			DecimalFormat fmtNum = new DecimalFormat( "#.##" );
			neoPrecio = fmtNum.format(conDecimales);
		}
		
		return neoPrecio;
	}
}
