// Stand-in for TuSDK's photo editor: the editor's screen, passed to the delegate (none here).
package org.lasque.tusdk.impl.activity;

public class TuFragment {
}
