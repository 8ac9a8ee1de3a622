/*
 * Translates menu item ids into calls on a MenuItemSelectionActions target, whether the menu comes
 * from a sliding panel or a drawer. The target is held weakly, so this handler does not keep it
 * alive. Each recognised id maps to exactly one action method.
 */
package com.pelnenix.bearing.widget;

import com.pelnenix.apptAvysb4CXb.R;

import java.lang.ref.WeakReference;

/**
 * The menu item selection handler is independent of whether you are using the slidingPanelLayout or the DrawerLayout.
 */
public class MenuItemSelectionHandler {

    /**
     * Weak reference, so once the target has been garbage collected, selections are reported as
     * unhandled.
     */
    private WeakReference<MenuItemSelectionActions> actionsRef;

    public MenuItemSelectionHandler(MenuItemSelectionActions menuItemSelectionActions) {
        actionsRef = new WeakReference<>(menuItemSelectionActions);
    }

    /**
     * Returns true when the id matches one of the nine actions below. It returns false for any
     * other id, or when the target is no longer reachable.
     */
    public boolean handleMenuItemSelection(int menuItemId) {
        boolean isHandled = true;
        MenuItemSelectionActions menuItemActions = actionsRef.get();
        if (menuItemActions != null) {
            switch (menuItemId) {
                case R.id.action_account_setting:
                    menuItemActions.showAccountSettings();
                    break;
                case R.id.action_back_to_all_events:
                    menuItemActions.backToAllEvents();
                    break;
                case R.id.action_diagnostic_tools:
                    menuItemActions.showDiagnosticTool();
                    break;
                case R.id.action_edit_profile_photo:
                    menuItemActions.editProfilePhoto();
                    break;
                case R.id.action_my_badge:
                    menuItemActions.showMyBadge();
                    break;
                case R.id.action_profile_setting:
                    menuItemActions.showProfileSettings();
                    break;
                case R.id.action_settings:
                    menuItemActions.showSettings();
                    break;
                case R.id.action_signin:
                    menuItemActions.logIn();
                    break;
                case R.id.action_signout:
                    menuItemActions.logOut();
                    break;
                default:
                    isHandled = false;
                    break;
            }
            return isHandled;
        }

        return false;
    }

    /**
     * Implemented by GuideActivity; each method is called on the main thread from the switch
     * above.
     */
    public interface MenuItemSelectionActions {
        void showProfileSettings();

        void showAccountSettings();

        void showMyBadge();

        void editProfilePhoto();

        void logIn();

        void logOut();

        void showDiagnosticTool();

        void backToAllEvents();

        void showSettings();
    }
}
