package it.galrivia.fragments;

/**
 * Holds only the list adapter type that the Headlines and Talk Shows grids declare a field of and
 * never use.
 */
public class LiveFragment {

	class CustomAdapterList {
	}
}
