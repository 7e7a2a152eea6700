package com.talralin.android.mobile.ui.metadata.seasonlist;

import com.talralin.android.mobile.ui.metadata.views.SeriesProgramsView;

public class SectionListLinker {
    //JUST LIKE A LINKED LIST, BUT FOR YOUR CLASS
    //SIMPLY IMPLEMENT THIS CLASS AS FOLLOW
    //class YourClass implements SectionListLinker.YourSpecializedInterface {
    //AND CALL YourObject.listener when your object is ready to be linked
    //SectionListLinker instance = new SectionListLinker(YourObject);
    //(WARNING: THE BEHAVIOR OF OVERWRITING ONE LINKER WITH ANOTHER OF THE SAME TYPE IN AN
    //      ARBITRARY SET OF OBJECTS IS UNDEFINABLE SO THIS SHOULD ONLY BE DONE WHERE
    //      EVERYTHING THAT REFERENCES THE LINKER GETS RECYCLED TOGETHER)
    public SeriesProgramsView seriesProgramsView;

    /**
     * Each new linker becomes the static sectionListlistener, replacing any earlier one.
     */
    public SectionListLinker(SeriesProgramsView view)  {
        seriesProgramsView = view;
        sectionListlistener = this;
    }

    public static SectionListLinker sectionListlistener;

    /**
     * Implementers reach the current linker through sectionListlistener, read at call time.
     */
    public interface SectionAdapterListener {
        public void refreshList();
    }

    public interface SectionWatchedListener {
        public void sectionWatched();
    }
}
