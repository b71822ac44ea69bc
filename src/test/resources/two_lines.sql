-- a table over two lines
create table
two_lines(id int);
