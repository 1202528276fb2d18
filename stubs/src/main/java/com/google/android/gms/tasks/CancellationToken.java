// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.CancellationToken).
package com.google.android.gms.tasks;

public class CancellationToken {
}
