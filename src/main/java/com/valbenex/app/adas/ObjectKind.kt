package com.valbenex.app.adas

/** Какие объекты находим. 18 coco-классов сведены к 4 семействам. */
enum class ObjectKind {
    /** coco 0 person */
    PERSON,
    /** coco 1 bicycle, 2 car, 3 motorcycle, 5 bus, 6 train, 7 truck */
    VEHICLE,
    /** coco 14..23 bird,cat,dog,horse,sheep,cow,elephant,bear,zebra,giraffe */
    ANIMAL,
    /** coco 9 traffic light */
    TRAFFIC_LIGHT
}
