package payload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import kotlin.TypeCastException;

public final class ActivityResolver {

    public final Context context;

    public ActivityResolver(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, StringDecoder.decodeAt(32, ""));
        this.context = context;
    }

    public final int resolveActivity(Intent intent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(intent, StringDecoder.decodeAt(-41, ""));
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            throw new TypeCastException(StringDecoder.decodeKeyed("", 2915));
        }
        int resultCode = 0;
        // 131072 is PackageManager.MATCH_ALL
        int resultCondition = pm.queryIntentActivities(intent,131072).size() > resultCode ? 1 : 2;
        switch (resultCondition){
            case 1:
                resultCode = 101;
                break;
            case 2:
                resultCode = 102;
                break;
            default:
                break;
        }
        return resultCode;
    }
}
