package org.obvorio.surveyapi;

public class Project {
}
