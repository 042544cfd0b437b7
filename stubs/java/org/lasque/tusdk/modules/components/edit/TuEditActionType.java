// Stand-in for TuSDK's photo editor: an editor module that the app turns off.
package org.lasque.tusdk.modules.components.edit;

public enum TuEditActionType {
    TypeSkin
}
