/*
 * Holds the series and program ids returned by a search and, after bind() runs, the matching
 * Series and Program objects. The object lists are left out of JSON and stay null until bind runs,
 * or for good when the matching id list is null.
 */
package com.talralin.android.api.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SearchResult {
    public List<Long> SeriesIds;
    public List<Long> ProgramIds;

    @JsonIgnore
    private List<Program> mProgramList;
    @JsonIgnore
    private List<Series> mSeriesList;

    public List<Program> getPrograms(){
        return mProgramList;
    }
    public List<Series> getSeries(){
        return mSeriesList;
    }

    public void bind() throws Exception{
        // bind series
        if(SeriesIds != null){
            mSeriesList = Series.populateAndPersist(SeriesIds);
        }
        // bind programs
        if(ProgramIds != null){
            mProgramList = Program.populate(ProgramIds);
        }
    }
}
