/*
 * Keeps one process-wide stack of tags paired with weakly held activities, so screens can be found
 * by tag and unwound. addActivity pushes a pair and registers the activity with EventBus, and
 * removeActivity drops that activity's pairs and unregisters it. navigateUpTo pops from the top
 * down to a tag and posts a message there, while exitApp finishes every stacked activity and ends
 * the process.
 */
package com.dratalia.inspections.Utils;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.dratalia.inspections.weex.Utils.MessageIntent;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

/**
 * 私有化构造方法，从而确保单例模式，
 * 同时内部静态final持有外部类的静态变量+ 静态内部类 保证最终初始化 + 类似于单例第二种饿汉实现
 *
 */
public final class ActivityStackManager {

    public static ActivityStackManager getInstance() {
        return StackHolder.INSTANCE;
    }

    private ActivityStackManager() {
    }

    /**
     * 上下文活动栈
     */
    private Stack<Pair<String, WeakReference<Activity>>> mActivityStack = new Stack<>();

    /**
     * 持有最终初始化单例
     */
    private static class StackHolder {
        /**
         * The JVM initializes this holder on the first getInstance call, so the single instance is
         * built lazily and only once.
         */
        private static final ActivityStackManager INSTANCE =
                new ActivityStackManager();
    }

    /**
     * 入栈
     *
     * @param tag
     * @param activity
     */
    public void addActivity(@NonNull String tag, @NonNull Activity activity) {
        // The weak reference lets a destroyed activity be collected; its pair then stays on the
        // stack with a cleared reference until it is popped.
        Pair<String, WeakReference<Activity>> pair = Pair.create(tag, new WeakReference<>(activity));
        mActivityStack.push(pair);

        //将该活动注册到EventBus
        if (!EventBus.getDefault().isRegistered(activity)) {
            // EventBus refuses a second registration of the same subscriber, so an activity added
            // twice is registered once.
            EventBus.getDefault().register(activity);
        }
    }

    //出栈
    public void removeActivity(String tag, Activity activity) {
        Iterator<Pair<String, WeakReference<Activity>>> iterator = mActivityStack.iterator();
        Pair<String, WeakReference<Activity>> mPair;
        while (iterator.hasNext()) {
            mPair = iterator.next();
            // Pairs whose activity was already collected are skipped and left in place.
            if (mPair.second == null || mPair.second.get() == null) {
                continue;
            }
            if (mPair.second.get().equals(activity)) {
                //从EventBus注销该活动
                EventBus.getDefault().unregister(activity);
                iterator.remove();
            }
        }
    }

    /**
     * 返回到指定的Activity,并向指定的activity发送消息
     *
     * @param targetTag 目标Activity的标记
     * @param targetMessage 向指定的activity发送的消息
     */
    public void navigateUpTo(String targetTag, Intent targetMessage) {
        if (TextUtils.isEmpty(targetTag)) {
            return;
        }
        Pair<String, WeakReference<Activity>> tem;
        int maximum = mActivityStack.size();
        int counter = 0;
        List<Activity> longLivedActivity = new LinkedList<>();
        // A pair with a null tag is neither popped nor matched, so the counter, capped at the
        // starting size, keeps the loop from repeating on it. Example: bottom to top A, B, C
        // tagged a, b, c; navigateUpTo("a") pops C then B, finishes both and posts once, leaving A
        // on top. With no match every pair is popped and nothing is posted.
        while (!mActivityStack.isEmpty() && counter++ < maximum) {
            tem = mActivityStack.peek();
            if (tem.first != null && !tem.first.equals(targetTag)) {
                if (tem.second != null && tem.second.get() != null) {
                    Activity tem_activity = tem.second.get();
                    // The root activity of its task is popped from the stack but not finished.
                    if (!tem_activity.isTaskRoot()) {
                        longLivedActivity.add(tem_activity);
                    }
                }
                mActivityStack.pop();
            } else if (tem.first != null && tem.first.equals(targetTag)) {//找到即返回
                //消费事件
                EventBus.getDefault().post(new MessageIntent(targetMessage));
                break;
            }
        }
        //finish life-longlivedActivity
        for (Activity activity : longLivedActivity) {
            activity.finish();
        }
        longLivedActivity.clear();
    }

    public Activity getCurrentActivity() {
        if (mActivityStack == null || mActivityStack.isEmpty()) {
            return null;
        }
        Pair<String, WeakReference<Activity>> tem = mActivityStack.peek();
        if (tem == null || tem.second == null) {
            return null;
        }
        // Returns null when the top reference was cleared; pairs lower down are not consulted.
        return tem.second.get();
    }

    /**
     * 退出应用程序
     */
    public void exitApp() {
        Pair<String, WeakReference<Activity>> tem;
        while (!mActivityStack.isEmpty()) {
            tem = mActivityStack.pop();
            if (tem.second != null && tem.second.get() != null) {
                tem.second.get().finish();
            }
        }
        // finish only requests closing; the process then ends at once.
        System.exit(0);
    }

}
