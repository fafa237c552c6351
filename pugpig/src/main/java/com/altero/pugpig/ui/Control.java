/*
 * Defines a target-action event interface and an EventManager that implementing classes can
 * delegate to. Each registration is stored as one Target per single event bit, so a mask with
 * several bits becomes several entries. Sending walks a copy of the list. For each entry whose bit
 * is in the mask, it resolves the action by name through Dispatch and invokes it, passing the
 * sender only when the resolved method takes parameters.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

public interface Control
{
    public void addActionForControlEvents(Object target, String action, int controlEvents);
    public void removeActionForControlEvents(Object target, String action, int controlEvents);
    public void sendActionsForControlEvents(int controlEvents);

    public static class EventManager
    {
        private Object sender;

        private static class Target
        {
            private Object target;
            private String action;
            private int controlEvent;

            /**
             * These cache the method resolved for the last sender class, so repeated sends from
             * the same class skip the lookup.
             */
            private Class cachedSender;
            private Method cachedMethod;
            private int cachedParmCount;

            private Target(Object target, String action, int controlEvent)
            {
                this.target       = target;
                this.action       = action;
                this.controlEvent = controlEvent;
            }

            /**
             * Exact matching, used when adding, needs the same target and action. Loose matching,
             * used when removing, ignores the action.
             */
            private boolean matches(Target rhs, boolean exactMatch)
            {
                if(controlEvent != rhs.controlEvent)
                    return false;
                if(exactMatch)
                    return (target.equals(rhs.target) && action.equals(rhs.action));
                else
                    // a null target matches every target for this event
                    return rhs.target == null || target.equals(rhs.target);
            }

            private void sendAction(Object sender)
            {
                // The method is looked up again only when the sender's class differs from the
                // cached class. The resolved method's parameter count then decides whether the
                // sender is passed.
                if(cachedSender != sender.getClass())
                {
                    cachedSender = sender.getClass();
                    cachedMethod = Dispatch.method(target.getClass(), action, cachedSender, true);
                    cachedParmCount = cachedMethod.getParameterTypes().length;
                }
                if(cachedParmCount == 0)
                    Dispatch.invokeMethod(cachedMethod, target);
                else
                    Dispatch.invokeMethod(cachedMethod, target, sender);
            }
        }

        private ArrayList<Target> targets;

        public EventManager(Object owner)
        {
            targets = new ArrayList<Target>();
            sender = owner;
        }

        public void addActionForControlEvents(Object target, String action, int controlEvents)
        {
            // The loop walks each bit from 1 upward; shifting past the top bit gives 0 and ends
            // it, so all 32 bits are checked. For example, a mask of 0x6 adds two entries, one for
            // bit 0x2 and one for bit 0x4.
            for(int controlEvent = 1; controlEvent != 0; controlEvent <<= 1)
            {
                if((controlEvents & controlEvent) != 0)
                {
                    Target newTarget = new Target(target, action, controlEvent);
                    // An entry with the same target, action and bit is added only once.
                    if(findTarget(newTarget, true) == -1)
                         targets.add(newTarget);
                }
            }
        }

        public void removeActionForControlEvents(Object target, String action, int controlEvents)
        {
            for(int controlEvent = 1; controlEvent != 0; controlEvent <<= 1)
            {
                if((controlEvents & controlEvent) != 0)
                {
                    Target remTarget = new Target(target, action, controlEvent);
                    int j;
                    // The loop repeats because one target can hold several entries for the same
                    // bit that differ only in action. Each pass removes one entry until none
                    // match.
                    while((j = findTarget(remTarget, false)) != -1)
                        targets.remove(j);
                }
            }
        }

        @SuppressWarnings("unchecked")
        public void sendActionsForControlEvents(int controlEvents, Object sender)
        {
            // A null sender falls back to the owner given to the constructor.
            if(sender == null)
                sender = this.sender;
            // The loop iterates over a shallow copy, so actions that add or remove targets during
            // the send do not disturb it.
            for(Target t : (ArrayList<Target>) targets.clone())
            {
                if((t.controlEvent & controlEvents) != 0)
                    t.sendAction(sender);
            }
        }

        private int findTarget(Target target, boolean exactMatch)
        {
            // The search runs from the end and returns the last matching index, or -1 when nothing
            // matches.
            for(int i = targets.size(); i-- > 0; )
            {
                if(targets.get(i).matches(target, exactMatch))
                    return i;
            }
            return -1;
        }
    }
}
