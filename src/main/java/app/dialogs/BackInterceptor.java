/*
 * Back-press hook; BusyIndicatorDialog ignores back whenever allowBack returns true.
 */
package app.dialogs;

public interface BackInterceptor {
     boolean allowBack();
}
