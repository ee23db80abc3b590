package com.lannomex.bluetooth.anlockbluenewface.appwidget;

import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;

/**
 * One lock of the widget (a row of the widget database's table homelock): the saved lock's id,
 * user name, password (DES, key "LANNOMEX"), mac and name. WidgetService hands it to
 * WidgetUartService as the Serializable extra "user".
 */
public class WidgetSaveUserData extends SaveUserData {
}
