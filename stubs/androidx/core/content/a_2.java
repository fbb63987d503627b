// Stand-in for ContextCompat's permission check (outside code): hands on to the Context.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class a_2 {
	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
