/*
 * Keeps listeners per event-type string and calls them synchronously when an event of that type is
 * dispatched. A map holds an insertion-ordered list per type, created on first registration.
 * Dispatch looks up the list by the event's mType and calls each listener in order.
 */
package com.pelvador.vhallrtc.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class EventDispatcher {
    public interface Event{
        void dispatch(BaseEvent event);
    }
    /**
     * This is a non-static inner class, so event objects are created against an enclosing
     * dispatcher instance.
     */
    public abstract class BaseEvent{
        public String mType;
    }
    private Map<String,List<Event>> mDispatcher = null;

    public EventDispatcher(){
        mDispatcher = new HashMap<>();
    }

    public void addEventListerner(String eventType,Event event){
        if (mDispatcher.get(eventType) == null){
            mDispatcher.put(eventType,new ArrayList<Event>());
        }
        // Duplicates are not checked, so registering one listener twice makes it run twice per
        // dispatch.
        mDispatcher.get(eventType).add(event);
    }

    public void removeEventListerner(String eventType,Event event){
        if (mDispatcher.get(eventType) == null){
            return;
        }
        List<Event> list = mDispatcher.get(eventType);
        // 通过迭代器删除，避免遍历时修改列表
        Iterator<Event> iterator = list.iterator();
        while (iterator.hasNext()){
            // Matches by reference and keeps scanning, so every registration of this listener is
            // removed.
            if (iterator.next() == event){
                iterator.remove();
            }
        }
    }

    public void removeAllEventListerner(){
        for (String key:mDispatcher.keySet()){
            mDispatcher.get(key).clear();
        }

        mDispatcher.clear();
    }

    public void dispatchEvent(BaseEvent event){
        // Events whose type has no registered listeners are ignored.
        if (mDispatcher.get(event.mType) == null){
            return;
        }
        List<Event> eventList = mDispatcher.get(event.mType);
        for(Event item:eventList){
            item.dispatch(event);
        }
    }

}
