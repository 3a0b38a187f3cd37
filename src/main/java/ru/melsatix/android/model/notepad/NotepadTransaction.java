package ru.melsatix.android.model.notepad;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;

/**
 * История блокнота
 */
@DatabaseTable(tableName = "notepad_transaction")
public class NotepadTransaction {
	/** Тип действия - добавить объявление в блокнот */
	public static final String ACTION_TYPE_ADD = "add";
	/** Тип действия - изменить комментарий */
	public static final String ACTION_TYPE_CHANGE_COMMENT = "change-comment";
	/** Тип действия - удалить объявление из блокнота */
	public static final String ACTION_TYPE_REMOVE = "remove";
	/** Тип действия - изменить блокнот */
	public static final String ACTION_TYPE_CHANGE_NOTEPAD = "change-notepad";
	/** Тип действия - создать новый блокнот */
	public static final String ACTION_TYPE_CREATE_NOTEPAD = "create-notepad";
	/** Тип действия - удалить блокнот */
	public static final String ACTION_TYPE_REMOVE_NOTEPAD = "remove-notepad";
	/** Тип действия - переименовать блокнот */
	public static final String ACTION_TYPE_RENAME_NOTEPAD = "rename-notepad";
	/** Тип действия - очистить всё */
	public static final String ACTION_TYPE_CLEAR_ALL = "clear-all";
	/** Тип действия - очистить блокнот */
	public static final String ACTION_TYPE_CLEAR_NOTEPAD = "clear-notepad";
	/** Тип действия - скрыть объявление */
	public static final String ACTION_TYPE_HIDE_AD = "hide";
	/** Тип действия - показать объявление */
	public static final String ACTION_TYPE_SHOW_AD = "show";
	/** Тип действия - изменить стадию жизни объявлений */
	public static final String ACTION_TYPE_CHANGE_LIFE_STATE = "change-lite-state";
	private static final String JSON_FIELD_NAME_FIRST_PARAMETER = "firstParameter";
	private static final String JSON_FIELD_NAME_SECOND_PARAMETER = "secondParameter";
	private static final String JSON_FIELD_NAME_ACTION_TYPE = "actionType";
	private static final String JSON_FIELD_NAME_DATE = "date";
	private static final String COLUMN_NAME_ID = "id";
	private static final String COLUMN_NAME_FIRST_PARAMETER = "firstParameter";
	private static final String COLUMN_NAME_SECOND_PARAMETER = "secondParameter";
	private static final String COLUMN_NAME_DATE_IN_MILLIS = "time";
	private static final String COLUMN_NAME_ACTION_TYPE = "actionType";

	/** Уникальный идентификатор. Не путать с ID блокнотов, блокнотных объявлений и прочих ID из БД. Этот идентификатор для записей в
	 * этой
	 * таблице */
	@DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
	private long id;
	/** Первый параметр. Это ID объявления или название блокнота */
	@DatabaseField(columnName = COLUMN_NAME_FIRST_PARAMETER, canBeNull = false)
	private String firstParameter;
	/** Второй параметр. Это может быть ID стадии жизни блокнота или комментарий */
	@DatabaseField(columnName = COLUMN_NAME_SECOND_PARAMETER)
	private String secondParameter;
	/** Дата операции в милисекундах */
	@DatabaseField(columnName = COLUMN_NAME_DATE_IN_MILLIS)
	private long time;
	@DatabaseField(columnName = COLUMN_NAME_ACTION_TYPE, canBeNull = false)
	private String actionType;

	public NotepadTransaction() {
	}

	public NotepadTransaction(String firstParameter, String actionType) {
		this(firstParameter, actionType, "");
	}

	/**
	 * @param actionType ACTION_TYPE_ADD или ACTION_TYPE_CHANGE_NOTEPAD или ACTION_TYPE_REMOVE или ACTION_TYPE_CREATE_NOTEPAD или
	 *                   ACTION_TYPE_REMOVE_NOTEPAD или ACTION_TYPE_RENAME_NOTEPAD или ACTION_TYPE_CLEAR_ALL или ACTION_TYPE_HIDE_AD или
	 *                   ACTION_TYPE_SHOW_AD или ACTION_TYPE_CHANGE_LIFE_STATE <br><br>
	 * @param firstParameter Это ID объявления или название блокнота
	 * @param secondParameter Это ID стадии жизни блокнота или комментарий или название блокнота
	 */
	public NotepadTransaction(String firstParameter, String actionType, String secondParameter) {
		this.firstParameter = firstParameter;
		this.actionType = actionType;
		this.secondParameter = secondParameter;
		time = GregorianCalendar.getInstance().getTimeInMillis();
	}

	public JSONObject toJSON() throws JSONException {
		final JSONObject request = new JSONObject();
		request.putOpt(JSON_FIELD_NAME_FIRST_PARAMETER, firstParameter);
		request.putOpt(JSON_FIELD_NAME_ACTION_TYPE, actionType);
		request.putOpt(JSON_FIELD_NAME_SECOND_PARAMETER, secondParameter);
		// Если не указана дата транзакции, то ставим текущую дату
		request.putOpt(JSON_FIELD_NAME_DATE, time <= 0 ? GregorianCalendar.getInstance().getTimeInMillis() : time);
		return request;
	}

	public void saveInDatabase() {
		// Удаляем более ранние записи такого же типа и с такими же параметрами, но оставляем эту более свежую
		try {
			final QueryBuilder<NotepadTransaction, Long> queryBuilder = App.getNotepadTransactionDao().queryBuilder();
			final Where<NotepadTransaction, Long> where = queryBuilder.where()
				.eq(COLUMN_NAME_ACTION_TYPE, actionType)
				.and()
				.lt(COLUMN_NAME_DATE_IN_MILLIS, time);

			if (firstParameter == null)
				where.and().isNull(COLUMN_NAME_FIRST_PARAMETER);
			else
				where.and().eq(COLUMN_NAME_FIRST_PARAMETER, firstParameter);
			if (secondParameter == null)
				where.and().isNull(COLUMN_NAME_SECOND_PARAMETER);
			else
				where.and().eq(COLUMN_NAME_SECOND_PARAMETER, secondParameter);
			App.getNotepadTransactionDao().delete(where.query());
		} catch (SQLException exception) {
			Report.sendExceptionReport(exception);
		}

		// Удаляем более ранние записи, которые отменяет эта новая запись и выходит, что она лишняя
		try {
			final QueryBuilder<NotepadTransaction, Long> queryBuilder = App.getNotepadTransactionDao().queryBuilder();
			final Where<NotepadTransaction, Long> where = queryBuilder.where();

			if (ACTION_TYPE_CLEAR_ALL.equals(actionType)) { // Удаляем все остальные записи
				where.in(
					COLUMN_NAME_ACTION_TYPE,
					ACTION_TYPE_REMOVE, ACTION_TYPE_ADD, ACTION_TYPE_CHANGE_COMMENT, ACTION_TYPE_CHANGE_LIFE_STATE,
					ACTION_TYPE_CHANGE_NOTEPAD, ACTION_TYPE_CLEAR_ALL, ACTION_TYPE_HIDE_AD, ACTION_TYPE_SHOW_AD
				).and().lt(COLUMN_NAME_DATE_IN_MILLIS, time);
				App.getNotepadTransactionDao().delete(where.query());
			} else {
				final List<String> cancelableTypes = new ArrayList<>(6);
				cancelableTypes.add(actionType);

				if (ACTION_TYPE_ADD.equals(actionType))
					cancelableTypes.add(ACTION_TYPE_REMOVE);
				else if (ACTION_TYPE_REMOVE.equals(actionType)) {
					cancelableTypes.add(ACTION_TYPE_ADD);
					cancelableTypes.add(ACTION_TYPE_CHANGE_COMMENT);
					cancelableTypes.add(ACTION_TYPE_CHANGE_LIFE_STATE);
					cancelableTypes.add(ACTION_TYPE_CHANGE_NOTEPAD);
					cancelableTypes.add(ACTION_TYPE_HIDE_AD);
					cancelableTypes.add(ACTION_TYPE_SHOW_AD);
				} else if (ACTION_TYPE_CREATE_NOTEPAD.equals(actionType))
					cancelableTypes.add(ACTION_TYPE_REMOVE_NOTEPAD);
				else if (ACTION_TYPE_REMOVE_NOTEPAD.equals(actionType))
					cancelableTypes.add(ACTION_TYPE_CREATE_NOTEPAD);
				else if (ACTION_TYPE_HIDE_AD.equals(actionType))
					cancelableTypes.add(ACTION_TYPE_SHOW_AD);
				else if (ACTION_TYPE_SHOW_AD.equals(actionType))
					cancelableTypes.add(ACTION_TYPE_HIDE_AD);
				where.in(COLUMN_NAME_ACTION_TYPE, cancelableTypes).and().lt(COLUMN_NAME_DATE_IN_MILLIS, time);

				if (firstParameter == null)
					where.and().isNull(COLUMN_NAME_FIRST_PARAMETER);
				else
					where.and().eq(COLUMN_NAME_FIRST_PARAMETER, firstParameter);
				App.getNotepadTransactionDao().delete(where.query());
			}
			App.getNotepadTransactionDao().createOrUpdate(this);
		} catch (SQLException exception) {
			Report.sendExceptionReport(exception);
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstParameter() {
		return firstParameter;
	}

	public void setFirstParameter(String firstParameter) {
		this.firstParameter = firstParameter;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getSecondParameter() {
		return secondParameter;
	}

	public void setSecondParameter(String secondParameter) {
		this.secondParameter = secondParameter;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
