Scouts report heavier units on the way. Upgrade your best towers and close the gaps along the path.
