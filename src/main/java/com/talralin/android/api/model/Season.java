/*
 * Holds a season number and its program ids; bind() fills the program list, which stays null
 * before that or when ProgramIds is null.
 */
package com.talralin.android.api.model;

import java.util.List;

public class Season {
    public Integer Number;
    public List<Long> ProgramIds;

    private List<Program> programs;

    public List<Program> getPrograms(){
        return programs;
    }

    public void bind() throws Exception{
        if (ProgramIds != null){
            programs = Program.populate(ProgramIds);
        }
    }
}
