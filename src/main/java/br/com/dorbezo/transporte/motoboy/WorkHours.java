/*
 * Holds weekly operating periods and turns them into absolute time windows around a given moment.
 * around expands every period over the dates within ten days of the reference, then sorts and
 * merges the windows. Each merged window goes to Boundaries, which records whether the moment lies
 * inside one and the nearest window edges before and after it.
 */
package br.com.dorbezo.transporte.motoboy;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Compact operating periods; weekdays use bit MONDAY=1 through SUNDAY=64, times are minutes. */
final class WorkHours {
    /**
     * A period whose end is less than its start crosses midnight and ends the next day.
     */
    static final class Period {
        final int days,start,end;
        Period(int days,int start,int end){this.days=days;this.start=start;this.end=end;}
        /**
         * Requires at least one of the seven day bits, minutes in 0 to 1439 and a nonzero length.
         */
        boolean valid(){return days>0&&days<128&&start>=0&&start<1440&&end>=0&&end<1440&&start!=end;}
    }
    final List<Period> periods; final boolean reminder; final int finish;
    WorkHours(List<Period> periods,boolean reminder,int finish){this.periods=Collections.unmodifiableList(new ArrayList<>(periods));this.reminder=reminder;this.finish=finish;}

    /**
     * Epoch milliseconds; a value of 0 means no boundary was found within eight days.
     */
    static final class Boundaries { long previousStart,previousEnd,nextStart,nextEnd; boolean active;
        /**
         * Merged windows arrive sorted and disjoint, so the previous fields keep the last edge at
         * or before now, and the next fields keep the first edge after now.
         */
        private void include(long start,long end,long now,long earliest,long latest){
            if(start<=now&&now<end)active=true;
            if(earliest<=start&&start<=now)previousStart=start;
            if(earliest<=end&&end<=now)previousEnd=end;
            if(nextStart==0&&now<start&&start<=latest)nextStart=start;
            if(nextEnd==0&&now<end&&end<=latest)nextEnd=end;
        }
    }

    /** Merges overlapping or touching windows and reports the previous and next boundaries. */
    Boundaries around(ZonedDateTime reference){
        Boundaries out=new Boundaries(); LocalDate today=reference.toLocalDate(); List<Window> windows=new ArrayList<>();
        for(int delta=-10;delta<=10;delta++){
            // Monday has getValue 1, giving bit 1; Sunday has 7, giving bit 64.
            LocalDate date=today.plusDays(delta); int bit=1<<(date.getDayOfWeek().getValue()-1);
            // For a Friday period from 1320 to 120, the window runs from Friday 22:00 to Saturday
            // 02:00.
            for(Period period:periods){ if((period.days&bit)==0)continue; LocalDate endDate=period.end<period.start?date.plusDays(1):date;
                long start=date.atTime(LocalTime.ofSecondOfDay(period.start*60L)).atZone(reference.getZone()).toInstant().toEpochMilli();
                // Windows whose end is not after their start once converted to instants are
                // dropped.
                long end=endDate.atTime(LocalTime.ofSecondOfDay(period.end*60L)).atZone(reference.getZone()).toInstant().toEpochMilli(); if(end>start)windows.add(new Window(start,end)); }
        }
        // Generating ten days on each side covers every window that can touch the eight-day
        // reporting range.
        windows.sort(Comparator.comparingLong(window->window.start)); long now=reference.toInstant().toEpochMilli(),earliest=reference.minusDays(8).toInstant().toEpochMilli(),latest=reference.plusDays(8).toInstant().toEpochMilli();
        // Absorbs every later window that starts at or before the running end, so touching windows
        // such as 08:00–12:00 and 12:00–18:00 become 08:00–18:00.
        for(int index=0;index<windows.size();){Window window=windows.get(index++);long start=window.start,end=window.end;while(index<windows.size()&&windows.get(index).start<=end)end=Math.max(end,windows.get(index++).end);
            out.include(start,end,now,earliest,latest);}
        return out;
    }
    private static final class Window { final long start,end; Window(long start,long end){this.start=start;this.end=end;} }
}
