/*
 * Part of the stand-in server (see StandinServer): the endpoints of one area.
 */
package cn.m4399.standin;

class GlobeEndpoints {

    static void register(StandinServer server) {
    }
}
