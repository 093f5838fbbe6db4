/*
 * Keeps named lists, the articles in each list, and a memory table of known article names with
 * prices in a SQLite database opened through an inner SQLiteOpenHelper. Callers build an instance,
 * call open() before any other method and close() when done, and every method works through the
 * shared mDb handle. Lists, and the articles within one list, keep an orden column numbered 1..n.
 * New rows go in at position 1 and push the rest down, deletions close the gap, and moves shift
 * the rows in between. Prices are stored as whole cents, and adding an article whose name is in
 * memory copies that stored price.
 */
package com.evtero.listas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtero.listas.model.NList;
import com.evtero.listas.model.NListItem;

import java.util.Date;

public class BaseDatos {
	private static final String LOG_TAG = "Database";
	
	/**
	 * Column names are public so callers can read cursors by name. Every table's id column is
	 * "_id", the name Android cursor adapters look for.
	 */
	public static final String LISTAS_ID = "_id";
	public static final String LISTAS_NOMBRE = "nombre";
	public static final String LISTAS_FECHA = "fecha";
	public static final String LISTAS_ORDEN = "orden";
	public static final String LISTAS_PMODE = "pmode";

	public static final String MEMORIA_ID = "_id";
	public static final String MEMORIA_NOMBRE = "nombre";
	public static final String MEMORIA_SECCION = "seccion";
	public static final String MEMORIA_PRECIO = "precio";
	
	public static final String SECCION_ID = "_id";
	public static final String SECCION_NOMBRE = "nombre";
	public static final String SECCION_ORDEN = "orden";
	
	public static final String ARTICULO_ID = "_id";
	public static final String ARTICULO_LISTID = "listid";
	public static final String ARTICULO_NOMBRE = "nombre";
	public static final String ARTICULO_SECCION = "seccion";
	public static final String ARTICULO_PRECIO = "precio";
	public static final String ARTICULO_CANTIDAD = "cantidad";
	public static final String ARTICULO_TACHADO = "tachado";
	public static final String ARTICULO_ORDEN = "orden";
	public static final String ARTICULO_PRIORIDAD = "prioridad";

	public static final String DATABASE_NAME = "nlistas.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file to decide
	 * whether to call onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLA_LISTAS = "mislistas";
	private static final String TABLA_SECCION = "seccion";
	private static final String TABLA_ARTICULO = "articulo";
	private static final String TABLA_MEMORIA = "memoria";

	/**
	 * An orden of 1 is the top of the overview; anadirLista, borrarLista and ordenoLista keep the
	 * values contiguous across all lists.
	 */
	private static final String CREAR_TABLA_LISTAS = "create table "
			+ TABLA_LISTAS
			+ " ("
			+ LISTAS_ID
			+ " integer primary key autoincrement, "
			+ LISTAS_NOMBRE
			+ " text not null, "+LISTAS_FECHA+" date, "
			+ LISTAS_ORDEN +" integer, "+LISTAS_PMODE+" boolean);"; 
	/* Entre paréntesis las columnas de mi tabla LISTAS */
	private static final String CREAR_TABLA_SECCION = "create table "
			+ TABLA_SECCION
			+ " ("
			+ SECCION_ID
			+ " integer primary key autoincrement, "
			+ "seccion"
			+ " text not null, " + SECCION_ORDEN + " integer);";

	/**
	 * listid holds the _id of a row in mislistas. No constraint links the two, so borrarLista
	 * removes a list's articles itself. precio holds whole cents written through
	 * articuloSetPrecio, and orden runs 1..n within each listid.
	 */
	private static final String CREAR_TABLA_ARTICULO = "create table "
			+ TABLA_ARTICULO
			+ " ("
			+ ARTICULO_ID
			+ " integer primary key autoincrement, "
			+ ARTICULO_LISTID
			+ " integer, "
			+ ARTICULO_NOMBRE
			+ " text not null, "
			+ ARTICULO_SECCION
			+ " text not null, "
			+ ARTICULO_PRECIO
			+ " real,"
			+ ARTICULO_CANTIDAD
			+ " integer, "
			+ ARTICULO_TACHADO
			+ " boolean, "
			+ ARTICULO_ORDEN
			+ " integer, "
			+ ARTICULO_PRIORIDAD + " integer);";

	/**
	 * Names here are written in lower case, so lookups lower-case their input before matching.
	 */
	private static final String CREAR_TABLA_MEMORIA = "create table "
			+ TABLA_MEMORIA + " (" + MEMORIA_ID
			+ " integer primary key autoincrement," + MEMORIA_NOMBRE
			+ " text not null, " + MEMORIA_SECCION + " text not null, "
			+ MEMORIA_PRECIO + " real);";

	/**
	 * Kept only to build the helper in open().
	 */
	private final Context miContexto;
	/**
	 * Null until open() runs, so every method that touches it needs open() first.
	 */
	private DatabaseHelper miPorteroBD;
	/**
	 * Handle returned by the helper. Several methods fetch it again from the helper before
	 * writing, which hands back the same open database.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Creates the schema on first use. onCreate runs only when the database file does not exist
	 * yet, so all four create statements apply only to a new database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREAR_TABLA_LISTAS);
			db.execSQL(CREAR_TABLA_SECCION);
			db.execSQL(CREAR_TABLA_ARTICULO);
			db.execSQL(CREAR_TABLA_MEMORIA);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Stores the context only. No database work happens until open().
	 */
	public BaseDatos(Context context) {
		this.miContexto = context;
	}

	/**
	 * Returns this so construction and opening can be chained. getWritableDatabase creates the
	 * file and tables on the first call.
	 */
	public BaseDatos open() throws SQLException {
		miPorteroBD = new DatabaseHelper(miContexto);
		mDb = miPorteroBD.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper closes mDb as well, so the instance needs open() again before further
	 * use.
	 */
	public void close() {
		miPorteroBD.close();
	} 
	
	// ----- Métodos relacionados con la tabla de listas -----
	public long anadirLista(String nombreLista) {
		// The date is saved as locale-formatted text, not as a number.
		Date ahora = new Date();
		ContentValues args = new ContentValues();
		args.put(LISTAS_NOMBRE, nombreLista);
		// The new list takes position 1. The update below then moves every other list down one,
		// for example orders 1,2 becoming 2,3, so the newcomer is alone at the top.
		args.put(LISTAS_ORDEN, 1);
		args.put(LISTAS_FECHA, ahora.toLocaleString());
		// insert returns -1 on failure. The shift below then applies to every list, since none has
		// that id.
		long listaId=mDb.insert(TABLA_LISTAS, null, args);
		//UPDATE orden=orden+1 en TODOS los elementos de mislistas excepto en el recién insertado
		mDb = miPorteroBD.getWritableDatabase();
		mDb.execSQL("UPDATE "+TABLA_LISTAS+" SET "+LISTAS_ORDEN+"="+LISTAS_ORDEN+"+1" +
				" WHERE "+LISTAS_ID+"!="+listaId);
		return listaId;
	}
	
	/**
	 * Returns true only when a row with that id was updated.
	 */
	public boolean listaSetPmode(boolean pmode, long listaId){
		ContentValues args= new ContentValues();
		args.put(LISTAS_PMODE, pmode);
		return mDb.update(TABLA_LISTAS, args, LISTAS_ID + "=" + listaId,
				null) >0;
	}
	
	public boolean borrarLista(long listaId) {
		// The position must be read before the delete, because the row is gone afterwards.
		int orden_listaBorrada= selOrdenLista(listaId);
		boolean res = mDb.delete(TABLA_LISTAS, LISTAS_ID + "=" + listaId, null) > 0;
		// Lists behind the deleted one move up one place. For example, deleting order 2 of 1..4
		// leaves 1,2,3.
		if(res) {
			//UPDATE orden=orden-1 en TODOS los elementos de mislistasque estuvieran detrás
			// del que acabo de borrar
			mDb = miPorteroBD.getWritableDatabase();
			mDb.execSQL("UPDATE "+TABLA_LISTAS+" SET "+LISTAS_ORDEN+"="+LISTAS_ORDEN+"-1" +
					" WHERE "+LISTAS_ID+"!="+listaId+" AND "+LISTAS_ORDEN+">"+orden_listaBorrada);
		}
		// borro también todos los artículos que haya en esa lista
		borroArticulosLista(listaId);
		return res;
	}

	/**
	 * Expects the list to exist. With no matching row the cursor is empty and the column read
	 * fails. A stored value above 0 counts as true.
	 */
	public boolean listaGetPrecioMode(long listaId) {
		Cursor mCursor =
			mDb.query(true, TABLA_LISTAS, new String[] {LISTAS_PMODE},
					LISTAS_ID + "=" + listaId, null,
					null, null, null, null);
		if (mCursor != null) {
           mCursor.moveToFirst();
       }
		boolean res= (mCursor.getInt(mCursor.getColumnIndexOrThrow(LISTAS_PMODE)))>0;
		mCursor.close();
		return res;
	}
	
	/**
	 * Reads one list's orden. The row must exist for the read to succeed.
	 */
	private int selOrdenLista(long listaId){
		Cursor mCursor =
			mDb.query(true, TABLA_LISTAS, new String[] {LISTAS_ORDEN},
					LISTAS_ID + "=" + listaId, null,
					null, null, null, null);
		if (mCursor != null) {
           mCursor.moveToFirst();
       }
		int orden= mCursor.getInt(mCursor.getColumnIndexOrThrow(LISTAS_ORDEN));
		mCursor.close();
		return orden;
	}
	
	/**
	 * The empty selection means no WHERE clause, so all lists come back sorted by position. The
	 * cursor is already on the first row, and the caller closes it.
	 */
	public Cursor listadoListas() {
		Cursor mCursor = mDb.query(TABLA_LISTAS, new String[] { LISTAS_ID,
			LISTAS_NOMBRE, LISTAS_ORDEN, LISTAS_FECHA }, "", null,
				null, null, LISTAS_ORDEN+" ASC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * True only if a row with that id was renamed.
	 */
	public Boolean renombroLista(String nombreLista, long listaId) {
		ContentValues args = new ContentValues();
		args.put(LISTAS_NOMBRE, nombreLista);
		return mDb.update(TABLA_LISTAS, args, LISTAS_ID + "=" + listaId,
				null) > 0;
	}
	
	/**
	 * Moving up (inicial > final) pushes the lists in [final, inicial) down one. Moving down pulls
	 * those in (inicial, final] up one. The moved list then gets orden_final. Example: orders
	 * 1..5, moving 4 to 2 turns 2,3 into 3,4 and sets the mover to 2. Moving 2 to 4 turns 3,4 into
	 * 2,3 and sets the mover to 4. Equal values shift nothing.
	 */
	public boolean ordenoLista(int orden_inicial, int orden_final, int id) {
		mDb = miPorteroBD.getWritableDatabase();
		if (orden_inicial > orden_final) {
			mDb.execSQL("UPDATE " + TABLA_LISTAS + " SET " + LISTAS_ORDEN + "="
						+ LISTAS_ORDEN + "+1" + " WHERE " + LISTAS_ORDEN + "<"
						+ orden_inicial + " AND " + LISTAS_ORDEN + ">="
						+ orden_final);
		} else {
			mDb.execSQL("UPDATE " + TABLA_LISTAS + " SET " + LISTAS_ORDEN + "="
						+ LISTAS_ORDEN + "-1" + " WHERE " + LISTAS_ORDEN + ">"
						+ orden_inicial + " AND " + LISTAS_ORDEN + "<="
						+ orden_final);
		}
		ContentValues args = new ContentValues();
		args.put(LISTAS_ORDEN, orden_final);
		return mDb.update(TABLA_LISTAS, args, LISTAS_ID + "=" + id, null) > 0;
	}

	/** Nlistas: moves list idMuevo to the place of list idDestino. */
	public boolean ordenoLista(long idMuevo, long idDestino) {
		// Both orders are read before anything changes, so the mover ends up exactly where
		// idDestino was, and idDestino shifts one step toward the mover's old place.
		return ordenoLista(selOrdenLista(idMuevo), selOrdenLista(idDestino), (int) idMuevo);
	}
	
	/**
	 * Deletes the list's articles one id at a time. The positions of other lists' articles are
	 * untouched.
	 */
	public void borroArticulosLista(long listaId) {
		Cursor mCursor = 
			mDb.query(true, TABLA_ARTICULO, new String[] {ARTICULO_ID, ARTICULO_NOMBRE},
					ARTICULO_LISTID + "=" + listaId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			int i;
			for (i=0; i<mCursor.getCount(); i++){
				int articuloId=
					mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_ID));
				mDb.delete(TABLA_ARTICULO, ARTICULO_ID + "=" + articuloId, null);
				mCursor.moveToNext();
			}
			mCursor.close();
		}
	}
	
	/**
	 * Walks every article, queries mislistas for its listid and only prints whether that list
	 * exists. No rows are changed.
	 */
	public void limpioArticulos() {
		Cursor mCursor =
			mDb.query(true, TABLA_ARTICULO, new String[]{ARTICULO_ID,ARTICULO_NOMBRE,
					ARTICULO_LISTID}, null,
					null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			int i;
			for (i=0; i<mCursor.getCount(); i++){
				String nombre=
					mCursor.getString(mCursor.getColumnIndexOrThrow(ARTICULO_NOMBRE));
				int listaId=
					mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_LISTID));
				int articuloId=
					mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_ID));
				System.out.println("miro articulo "+nombre+": listaId es "+listaId);
				Cursor miCursor = mDb.query(true, TABLA_LISTAS, new String[]{LISTAS_NOMBRE}, 
						LISTAS_ID + "=" + listaId, null, null, null, null, null);
				if (miCursor.getCount()>0){
					System.out.println("no borro, está en tabla listas");
				}
				else {
					System.out.println("Borro articulo "+articuloId);
				}
				// Keeps the cursor on the last row rather than stepping past it; the loop count
				// already limits the iterations.
				if (!mCursor.isLast()) {
					mCursor.moveToNext();
				}
				miCursor.close();
			}
		}
		mCursor.close();
	}
		
	// ----- Métodos relacionados con la tabla de artículos -----
	public Cursor listarLista(long listaId) throws SQLException {
		// Rows come in list position order with the cursor on the first one. The caller owns and
		// closes the cursor.
		Cursor mCursor = 
			mDb.query(true, TABLA_ARTICULO, new String[] {ARTICULO_ID,
				ARTICULO_NOMBRE, ARTICULO_PRIORIDAD, ARTICULO_PRECIO,
				ARTICULO_CANTIDAD,
				ARTICULO_SECCION, ARTICULO_TACHADO,
				ARTICULO_ORDEN, ARTICULO_LISTID},
				ARTICULO_LISTID + "=" + listaId, null, null, null, ARTICULO_ORDEN+" ASC",
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * The list must exist, otherwise the read from the empty cursor fails.
	 */
	public String nombreLista(long listaId) throws SQLException {
		Cursor mCursor =
			mDb.query(true, TABLA_LISTAS, new String[] {LISTAS_NOMBRE}, LISTAS_ID + "="
					+ listaId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		String nom= mCursor.getString(mCursor.getColumnIndexOrThrow(LISTAS_NOMBRE));
		mCursor.close();
		return nom;
	}

	/**
	 * Reads one article's orden. The row must exist.
	 */
	private int selOrdenArt(long articuloId){
		Cursor mCursor =
			mDb.query(true, TABLA_ARTICULO, new String[] {ARTICULO_ORDEN},
					ARTICULO_ID + "=" + articuloId, null,
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		int orden_art= mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_ORDEN));
		mCursor.close();
		return orden_art;
	}
	
	/**
	 * Each removal goes through borrarArt, so the positions of the remaining articles are closed
	 * up after every deletion.
	 */
	public void borroTachadosLista(long listaId) {
		Cursor mCursor =
			mDb.query(true, TABLA_ARTICULO, new String[] {ARTICULO_ID, ARTICULO_TACHADO},
					ARTICULO_LISTID + "=" + listaId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				// Crossed-out flags written through ContentValues are stored as 1 or 0.
				if (mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_TACHADO)) > 0) {
					int articuloId= mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_ID));
					borrarArt(articuloId, listaId);
				}
				mCursor.moveToNext();
			}
		}
		mCursor.close();
	}
	
	// devuelve la suma de precio*cantidad de todos los art tachados de una lista
	public int listaSumarTachados(Long listId) {
		mDb = miPorteroBD.getWritableDatabase();
		Cursor mCursor=mDb.rawQuery(
			"SELECT SUM("+ARTICULO_PRECIO+" * "+ARTICULO_CANTIDAD+") FROM "+TABLA_ARTICULO
			+" WHERE "+ARTICULO_LISTID+"='"+listId+"' AND "+ARTICULO_TACHADO+"=1", null);
		mCursor.moveToFirst();
		if (mCursor != null) {
			int suma= mCursor.getInt(0);
			mCursor.close();
			return suma;
		}
		else{
			return 0;
		}
	}
	
	// devuelve la suma de precio*cantidad de todos los artículos de una lista
	public int listaSumar(Long listId) {
		mDb = miPorteroBD.getWritableDatabase();
		Cursor mCursor=mDb.rawQuery(
			"SELECT SUM("+ARTICULO_PRECIO+" * "+ARTICULO_CANTIDAD+") FROM "+TABLA_ARTICULO
			+" WHERE "+ARTICULO_LISTID+"='"+listId+"'", null);
		mCursor.moveToFirst();
		if (mCursor != null) {
			int suma= mCursor.getInt(0);
			mCursor.close();
			return suma;
		}
		else{
			return 0;
		}
	}
		
	/**
	 * Applies the same shifting rules as ordenoLista, limited to rows of listId. Example: items
	 * 1..5, moving 1 to 4 pulls 2,3,4 up to 1,2,3 and then sets the item to 4. The final update
	 * selects by itemId alone.
	 */
	public void newOrderListItem(int oldOrder,int newOrder,int listId, int itemId)
	{
		mDb = miPorteroBD.getWritableDatabase();
		String sqlQuery= "";
		if (oldOrder>newOrder)
		{
			sqlQuery= "UPDATE " + TABLA_ARTICULO + " SET " + ARTICULO_ORDEN +"="+
			ARTICULO_ORDEN + "+1"+ " WHERE " + ARTICULO_ORDEN + "<"+oldOrder +
			" AND " + ARTICULO_ORDEN + ">="+ newOrder +" AND " + ARTICULO_LISTID + "="+ listId;
		}
		else
		{
			 sqlQuery= "UPDATE " + TABLA_ARTICULO + " SET " + ARTICULO_ORDEN + "="
					+ ARTICULO_ORDEN + "-1"
					+ " WHERE " + ARTICULO_ORDEN + ">" + oldOrder
					+ " AND " + ARTICULO_ORDEN + "<=" + newOrder +
					" AND " + ARTICULO_LISTID + "="+ listId;
		}
		mDb.execSQL(sqlQuery);
		sqlQuery = "UPDATE " +  TABLA_ARTICULO + " SET " + ARTICULO_ORDEN  + "=" +
		newOrder + " WHERE " + ARTICULO_ID + "=" + itemId;
		mDb.execSQL(sqlQuery);
	}

	/** ListadoDeUnaLista: moves article idMuevo of list listaId to the place of article idDestino. */
	public void ordeno(long idMuevo, long idDestino, Long listaId) {
		// Both positions are read before either update, so the mover takes idDestino's old
		// position.
		newOrderListItem(selOrdenArt(idMuevo), selOrdenArt(idDestino), listaId.intValue(), (int) idMuevo);
	}

	/**
	 * A name that is exactly one space is rejected with -1. Otherwise the price comes from memory
	 * when the lower-cased name is found there.
	 */
	public long anadoArt(String nombreArt, Long listaId) {
		int PRECIO=0;
		int CANTIDAD=0;
		if (!" ".equals(nombreArt)) {
			// Antes de insertar, sacar el _id de la memoria y preguntarle que
			// produco por él.
			long memoriaId = memoriaSacoIdDesdeNombre(nombreArt);
			if (memoriaId > 0) {
				
				PRECIO = sacoPrecioDeMemoria(memoriaId);
				// A known price gives a quantity of 1, so the article counts in listaSumar
				// straight away. With a price of 0 the quantity stays 0.
				if (PRECIO > 0) {
					CANTIDAD = 1;
				} else {
					CANTIDAD = 0;
				}
			}
			// fin lo de la memoria
			ContentValues args = new ContentValues();
			args.put(ARTICULO_LISTID, listaId);
			args.put(ARTICULO_NOMBRE, nombreArt);
			args.put(ARTICULO_TACHADO, false);
			// The new article takes position 1. The update below pushes the list's other articles
			// down one, and binds listaId as a parameter.
			args.put(ARTICULO_ORDEN, 1);
			args.put(ARTICULO_SECCION, "");
			args.put(ARTICULO_CANTIDAD, CANTIDAD);
			args.put(ARTICULO_PRECIO, PRECIO);
			args.put(ARTICULO_PRIORIDAD,1);
			long articuloId= mDb.insert(TABLA_ARTICULO, null, args);
			mDb = miPorteroBD.getWritableDatabase();
			//UPDATE orden=orden+1 en TODOS los artículos de esa lista excepto en el recién insertado
			mDb.execSQL("UPDATE "+TABLA_ARTICULO+" SET "+ARTICULO_ORDEN+"="+ARTICULO_ORDEN+"+1" +
					" WHERE "+ARTICULO_ID+"!="+articuloId+" AND "+ARTICULO_LISTID+"=?", new Object[] {listaId});
			return articuloId;
		} else {
			return -1;
		}
	}

	public boolean borrarArt(long articuloId, long listaId) {
		// The position is read before the delete, because the row is gone afterwards. Only
		// articles of listaId that sat behind it move up one.
		int orden_art= selOrdenArt(articuloId);
		boolean res=mDb.delete(TABLA_ARTICULO, ARTICULO_ID + "=" + articuloId, null) > 0;
		if(res){
			mDb = miPorteroBD.getWritableDatabase();
			//UPDATE orden=orden-1 en TODOS los artículos de esa lista que estuvieran por detrásdel que acabo de borrar
			mDb.execSQL("UPDATE "+TABLA_ARTICULO+" SET "+ARTICULO_ORDEN+"="+ARTICULO_ORDEN+"-1" +
					" WHERE "+ARTICULO_ID+"!="+articuloId+" AND "+ARTICULO_LISTID+"="+listaId+
					" AND "+ARTICULO_ORDEN+">"+orden_art);
		}
		return res;
	}
	
	/**
	 * Renames only the list entry; the memory row keeps its old name.
	 */
	public boolean editoNomArt(long articuloId, String nombreArt) {
		ContentValues args = new ContentValues();
		args.put(ARTICULO_NOMBRE, nombreArt);
		mDb = miPorteroBD.getWritableDatabase();
		return mDb.update(TABLA_ARTICULO, args,
				ARTICULO_ID + "=" + articuloId, null) > 0;
	}
	
	public boolean setPrioridad(long articuloId, int priority) {
		ContentValues args = new ContentValues();
		args.put(ARTICULO_PRIORIDAD, priority);
		mDb = miPorteroBD.getWritableDatabase();
		return mDb.update(TABLA_ARTICULO, args,
				ARTICULO_ID + "=" + articuloId, null) > 0;
	}

	/**
	 * Reads the stored priority. The article must exist.
	 */
	public int getPrioridad(long articuloId) {
		Cursor mCursor =
			mDb.query(true, TABLA_ARTICULO, new String[] {ARTICULO_PRIORIDAD},
					ARTICULO_ID + "=" + articuloId, null,
					null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		int pr= mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_PRIORIDAD));
		mCursor.close();
		return pr;
	}
	
	/**
	 * The price comes in as a decimal and is stored as cents: 3.5 becomes 350. If the article's
	 * name is in memory, the memory price is updated first with the same value.
	 */
	public boolean articuloSetPrecio(long articuloId, double precio,int cantidad) {
		ContentValues args = new ContentValues();
		args.put(ARTICULO_PRECIO, Math.round(precio*100));
		args.put(ARTICULO_CANTIDAD, cantidad);
		long memoria_id= memoriaSacoId(articuloId);
		// Si el artículo está en la memoria tengo que actualizar su precio también en la memoria
		if (memoria_id > 0) {
			actualizoPrecioEnMemoria(memoria_id, precio);
		}
		return mDb.update(TABLA_ARTICULO, args, ARTICULO_ID + "=" + articuloId,
				null) > 0;
	}
	
	//devuelve un array con el precio
	//en [0] y la cantidad en [1]
	public int[] articuloGetPrecio(long articuloId) {
		Cursor mCursor =
			mDb.query(true, TABLA_ARTICULO, new String[] {ARTICULO_PRECIO,ARTICULO_CANTIDAD},
					ARTICULO_ID + "=" + articuloId, null,
					null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			int[] res=new int[2];
			res[0]= mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_PRECIO));
			res[1]= mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_CANTIDAD));
			mCursor.close();
		return res;
	}

	/**
	 * A listid of 0 or less, including a null column read as 0, is reported as -1.
	 */
	public long getListId(long articuloId) {
		Cursor mCursor=
			mDb.query(true, TABLA_ARTICULO,new String[] {ARTICULO_LISTID},
					ARTICULO_ID +"="+articuloId,null,null,null,null,null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}	
		long res= mCursor.getLong(mCursor.getColumnIndexOrThrow(ARTICULO_LISTID));
		mCursor.close();
		if (res > 0)
			return res;
		else
			return -1;
	}
	
	/**
	 * Stores the flag as 1 or 0, which is what listaSumarTachados and borroTachadosLista test.
	 */
	public boolean tacho(long articuloId, boolean tachado) {
		ContentValues args = new ContentValues();
		args.put(ARTICULO_TACHADO, tachado);
		return mDb.update(TABLA_ARTICULO, args,
				ARTICULO_ID + "=" + articuloId, null) > 0;
	}

	/**
	 * Any non-zero value counts as crossed out. The article must exist.
	 */
	public boolean tachado(long articuloId) {
		Cursor mCursor =
			mDb.query(true, TABLA_ARTICULO, new String[] {ARTICULO_TACHADO},
					ARTICULO_ID + "=" + articuloId, null,
					null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			int i= mCursor.getInt(mCursor.getColumnIndexOrThrow(ARTICULO_TACHADO));
			mCursor.close();
			if (i==0) {
				return false;
			} else {
				return true;
			}
	}
	
	// ----- Métodos relacionados con la tabla de memoria -----
	// Para saber si un cierto articulo está o no ya en la tabla de memoria
	public Boolean buscoEnMemoria(String nombre) {
		// Memory names are kept in lower case (see memoriaSacoIdDesdeNombre).
		String nombre_bueno = addSlashes(nombre.toLowerCase());
		Boolean dev = false;
		Cursor mCursor = mDb.query(TABLA_MEMORIA, new String[] { MEMORIA_ID,
				MEMORIA_NOMBRE }, MEMORIA_NOMBRE + "=" + "'" + nombre_bueno
				+ "'", null, null, null, null, null);
		if (mCursor.getCount() > 0) {
			dev = true;
		}
		mCursor.close();
		return dev;
	}
	
	// Añado artículo a la tabla memoria
	public long anadoEnMemoria(String nombre) {
		if (!" ".equals(nombre)) {
			ContentValues args = new ContentValues();
			args.put(MEMORIA_NOMBRE, nombre.toLowerCase());
			args.put(MEMORIA_SECCION, "");
			args.put(MEMORIA_PRECIO, 0.0);
			mDb = miPorteroBD.getWritableDatabase();
			return mDb.insert(TABLA_MEMORIA, null, args);
		} else {
			return -1;
		}
	}

	/**
	 * Doubles quotes but does not lower-case, so it matches only names passed in the stored
	 * lower-case form. "==" is SQLite's equality operator.
	 */
	public boolean borroDeMemoria(String nombre) {
		return mDb
				.delete(TABLA_MEMORIA, MEMORIA_NOMBRE + "==" + "'" + addSlashes(nombre) + "'", null) > 0;
	}

	/**
	 * True only when at least one row was removed.
	 */
	public boolean vaciarMemoria() {
		boolean res=mDb.delete(TABLA_MEMORIA, null, null) > 0;
		System.out.println("Borrado todo "+res);
		return res;
	}

	// devuelve el id dentro de memoria del item que le paso
	public long memoriaSacoId(long listItemId) {
		Cursor mCursor =
			mDb.query(true, TABLA_ARTICULO, new String[] {ARTICULO_NOMBRE},
			ARTICULO_ID + "=" + listItemId, null,
			null, null, null, null);
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			// cojo el nombre
			String nombre = addSlashes(mCursor
					.getString(mCursor.getColumnIndex(ARTICULO_NOMBRE)));
			nombre = nombre.toLowerCase();
			Cursor miCursor =
					mDb.query(true, TABLA_MEMORIA, new String[] {MEMORIA_ID},
					MEMORIA_NOMBRE + "=" + "'" + nombre + "'", null,
					null, null, null, null);
			if (miCursor.getCount() > 0) {
				miCursor.moveToFirst();
				int memoriaId=
						miCursor.getInt(miCursor.getColumnIndexOrThrow(MEMORIA_ID));
				miCursor.close();
				mCursor.close();
				return memoriaId;
			}
			miCursor.close();
			mCursor.close();
			return -1;
		}
		mCursor.close();
		return -1;
	}

	// devuelve el id dentro de memoria con el nombre de él que le pases
	public long memoriaSacoIdDesdeNombre(String nombre) {
		nombre = addSlashes(nombre);
		nombre = nombre.toLowerCase();
		Cursor mCursor =
			mDb.query(true, TABLA_MEMORIA, new String[] {MEMORIA_ID},
					MEMORIA_NOMBRE + "=" + "'" + nombre + "'", null,
					null, null, null, null);
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			int memoriaId=
					mCursor.getInt(mCursor.getColumnIndexOrThrow(MEMORIA_ID));
			mCursor.close();
			return memoriaId;
		}
		mCursor.close();
		return -1;
	}
	
	/**
	 * Lower-cases the new name to keep the table's lower-case rule.
	 */
	public boolean editoNomArtMem(long memoriaId, String nombreArt) {
		nombreArt = nombreArt.toLowerCase();
		ContentValues args = new ContentValues();
		args.put(MEMORIA_NOMBRE, nombreArt);
		mDb = miPorteroBD.getWritableDatabase();
		return mDb.update(TABLA_MEMORIA, args, MEMORIA_ID
				+ "=" + memoriaId, null) > 0;
	}

	/**
	 * Names come in alphabetical order with the cursor on the first row. The caller closes it.
	 */
	public Cursor listoMemoria() {
		Cursor mCursor = mDb.query(true, TABLA_MEMORIA, new String[] {
				MEMORIA_ID, MEMORIA_NOMBRE }, null, null,
				null, null, MEMORIA_NOMBRE + " ASC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// Duplica las comillas simples para poder usar el texto dentro de un literal SQL
	private String addSlashes(String s) {
		if (s == null)
			return "";
		StringBuffer buffer = new StringBuffer(s);
		for (int i = 0; i < buffer.length(); i++) {
			if (buffer.charAt(i) == '\'') {
				buffer.insert(i, '\'');
				i++;
			}
		}
		return buffer.toString();
	}

	// ------ Para hacer la búsqueda de un artículo en las listas -------
	public Cursor buscoArticulo(String art) {
		// Only quotes are escaped, so % and _ in the search text still act as LIKE wildcards.
		// SQLite's LIKE ignores ASCII case.
		art = addSlashes(art);
		Cursor mCursor =	mDb.query(
			TABLA_ARTICULO,
			new String[] { ARTICULO_ID, ARTICULO_LISTID,
						ARTICULO_NOMBRE, ARTICULO_PRECIO, ARTICULO_SECCION },
			ARTICULO_NOMBRE + " LIKE '%" + art + "%'", null, null, null,
			ARTICULO_ID + " ASC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// ------- Métodos necesarios para la memoria de precios -----
	public static double round2(double numero) {
		return Math.round(numero * 100) / 100D;
	}

	public boolean actualizoPrecioEnMemoria(long memoriaId, double nuevoPrecio){
		ContentValues valores= new ContentValues();
		// Stored as cents, the same scale articuloSetPrecio uses for articles.
		valores.put(MEMORIA_PRECIO, Math.round(nuevoPrecio*100));
		mDb = miPorteroBD.getWritableDatabase();
		return mDb.update(TABLA_MEMORIA, valores, MEMORIA_ID + "=" + memoriaId,
				null) > 0;
	}
	
	//devuelve el precio del artículo con lo id que le paso
	public int sacoPrecioDeMemoria(long memoriaId) {
			Cursor mCursor =
				mDb.query(true, TABLA_MEMORIA, new String[] {MEMORIA_PRECIO},
						MEMORIA_ID + "=" + memoriaId, null,
						null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			int res= mCursor.getInt(mCursor.getColumnIndexOrThrow(MEMORIA_PRECIO));
			mCursor.close();
			return res;
	}
	
	/**
	 * Rewrites the list's orden values as 1..n in their current order. For example, 2,5,7 become
	 * 1,2,3. Rows with equal orden end up next to each other in whatever order the query returned
	 * them.
	 */
	public void fixListOrder(Long listId)
	{
		// Get all items
		Cursor mCursor= 
			mDb.query(true, TABLA_ARTICULO, new String[]{ARTICULO_ID,ARTICULO_NOMBRE,ARTICULO_ORDEN},
				ARTICULO_LISTID + "=" + listId, null, null, null, ARTICULO_ORDEN + " ASC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			int index=1;
			while (!mCursor.isAfterLast()) {
				int articuloId=
					mCursor.getInt(mCursor.getColumnIndex(ARTICULO_ID));
				mDb.execSQL("UPDATE " +  TABLA_ARTICULO + " SET " + ARTICULO_ORDEN  + "=" +
				index + " WHERE " + ARTICULO_ID + "=" + articuloId);
				index=index+1;
				mCursor.moveToNext();
			}
		}
		mCursor.close();
	}
	
	/**
	 * A list with an empty name is not copied. The copy is added at the top of the overview.
	 */
	public void duplicateList(NList aList)
	{
		if (!aList.getName().isEmpty())
		{
			// create the list
			long listId= anadirLista(aList.getName());
			if (listId >0)
			{
				// get it's items
				Cursor mCursor= listarLista(aList.getId());
				// Walks the source items from last to first, because anadoArt puts each new item
				// at position 1. For example, with A at 1 and B at 2, adding B then A yields A at
				// 1 and B at 2, the same order. Prices and quantities come from memory, not from
				// the source items.
				mCursor.moveToLast();
				while (!mCursor.isBeforeFirst()) {
					// create the item
					anadoArt(mCursor.getString(mCursor.getColumnIndex(ARTICULO_NOMBRE)), listId);
					mCursor.moveToPrevious();
				}
				mCursor.close();
			}
		}
	}
	
	/**
	 * Copies the item's fields into destListId at position 1 and shifts that list's other articles
	 * down one.
	 */
	public void itemToAnotherList(NListItem item, int destListId, boolean deleteOriginalFromList)
	{
		// add it to new list
		ContentValues args = new ContentValues();
		args.put(ARTICULO_LISTID, destListId);
		args.put(ARTICULO_NOMBRE, item.getName());
		args.put(ARTICULO_TACHADO, item.getCrossedOut());
		args.put(ARTICULO_ORDEN, 1);
		args.put(ARTICULO_SECCION, "");
		args.put(ARTICULO_CANTIDAD, item.getAmmount());
		args.put(ARTICULO_PRECIO, item.getPrice());
		args.put(ARTICULO_PRIORIDAD, item.getPriority());
		long articuloId= mDb.insert(TABLA_ARTICULO, null, args);
		mDb = miPorteroBD.getWritableDatabase();
		//UPDATE orden=orden+1 en TODOS los artículos de esa lista excepto en el recién insertado
		mDb.execSQL("UPDATE "+TABLA_ARTICULO+" SET "+ARTICULO_ORDEN+"="+ARTICULO_ORDEN+"+1" +
				" WHERE "+ARTICULO_ID+"!="+articuloId+" AND "+ARTICULO_LISTID+"=?", new Object[] {destListId});
		
		//delete from original list
		if (deleteOriginalFromList && articuloId>0)
		{
			borrarArt(item.getId(), item.getListId());
		}
	}
}
